/*
 * Ties each shader effect to the vertex shader preset and the fragment effect kind it needs, so
 * that one constant selects both shader stages.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import jp.co.draratro.mc.musicpro.video.effect.EffectType;

public enum ShaderEffectType {
    /**
     * Both constants use the SIMPLE vertex preset and differ only in their fragment effect kind.
     */
    ADJUST_EXPOSURE(VertexShader.EffectPreset.SIMPLE, EffectType.EffectKind.ADJUST_EXPOSURE),
    SIMPLE(VertexShader.EffectPreset.SIMPLE, EffectType.EffectKind.SIMPLE);

    private final VertexShader.EffectPreset mVertexShaderEffect;
    private final EffectType.EffectKind mFragmentShaderEffect;

    ShaderEffectType(VertexShader.EffectPreset vertexShaderEffect, EffectType.EffectKind fragmentShaderEffect) {
        mVertexShaderEffect = vertexShaderEffect;
        mFragmentShaderEffect = fragmentShaderEffect;
    }

    public EffectType.EffectKind getFragmentEffector() {
        return mFragmentShaderEffect;
    }

    public VertexShader.EffectPreset getVertexEffector() {
        return mVertexShaderEffect;
    }
}
