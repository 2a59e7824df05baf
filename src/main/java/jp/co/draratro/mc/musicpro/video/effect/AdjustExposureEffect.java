/*
 * Exposure adjustment as a GLSL snippet handed to BaseEffect: the uniform u_exposure scales RGB by
 * 1 / (1 - u_exposure / 2.55), then the color is clamped, with alpha left unchanged. For
 * u_exposure -1, 0 and 1 the factor is about 0.72, 1 and 1.64.
 */
package jp.co.draratro.mc.musicpro.video.effect;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Range;

import jp.co.draratro.mc.musicpro.video.player.effects.BaseEffect;

public class AdjustExposureEffect extends BaseEffect {
	private static final String UNIFORM_DECL = "uniform lowp float u_exposure; \n";
	private static final String SHADER_BODY = "highp float expo_factor = 1.0 / (1.0 - u_exposure / 2.55); \n" +
			"color = vec4(color.rgb * vec3(expo_factor), color.a);      \n" +
			"color = clampColor(color);                                 \n";

	public AdjustExposureEffect() {
		super(UNIFORM_DECL, SHADER_BODY, Range.create(-1.0f, 1.0f));
	}

	@Override
	protected void setParameter(int program, float strength){
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_exposure"), strength);
	}

	@Override
	protected float mapParameter(float strength){
		// Maps 0..1 onto -1..1: 0 gives -1, 0.5 gives 0, and 1 gives 1.
		return strength*2-1;
	}

	@Override
	public Bitmap applyBitmap(Bitmap currentBitmap, EffectUris.UriReader effectParam) {
		return null;
	}
}
