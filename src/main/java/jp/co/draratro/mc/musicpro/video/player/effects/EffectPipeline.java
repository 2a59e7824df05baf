/*
 * Builds and drives the GLSL program that renders effects on a video frame. getVertexShaderCode
 * and getFragmentShaderCode fold the templates below through each stored entry's effectors.
 * applyEffects later binds the quad's attributes and lets the same effectors set their uniforms on
 * the built program, passing each entry the same list index in both passes. setTransform stores
 * scale and a rotation offset, and setOutputSize then folds that offset into orientation, so the
 * offset only reaches orientation if setTransform runs first. setCurrentTime supplies the clock
 * that applyEffects turns into elapsed time for each entry.
 */
package jp.co.draratro.mc.musicpro.video.player.effects;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.video.effect.EffectUris;
import jp.co.draratro.mc.musicpro.video.player.inputsource.EffectSetting;
import jp.co.draratro.mc.musicpro.video.player.inputsource.ShaderEffectType;
import jp.co.draratro.mc.musicpro.video.player.inputsource.VertexShader;

public class EffectPipeline {
    /**
     * Vertex template. Each pair of implement and call comment lines marks a slot for effector
     * code; slots left unfilled stay GLSL comments, so the bare template still compiles. Call code
     * runs inside main after tex is copied from a_TexCoord and before u_Transform is applied, so
     * an effector can alter tex before the transform. gl_Position depends only on u_Matrix and
     * a_position, and v_FragCoord passes the untransformed position to the fragment stage.
     */
    private static final String vertexShaderSource =
                    "attribute vec4 a_position;                               \n"
                    + "attribute vec2 a_TexCoord;                               \n"
                    + "uniform mat4 u_Transform;                                \n"
                    + "uniform mat4 u_Matrix;                                   \n"
                    + "varying vec2 v_TexCoord;                                 \n"
                    + "varying vec2 v_FragCoord;                                \n"
                    + "                                                         \n"
                    + "/* implement Sharp method */                             \n"
                    + "/* implement HDR method */                               \n"
                    + "/* implement method */                                   \n"
                    + "/* implement LUT method */                               \n"
                    + "                                                         \n"
                    + "void main() {                                            \n"
                    + "    gl_Position = u_Matrix * a_position;                 \n"
                    + "    vec2 tex = a_TexCoord;                               \n"
                    + "                                                         \n"
                    + "/* call Sharp method */                                  \n"
                    + "/* call HDR method */                                    \n"
                    + "/* call method */                                        \n"
                    + "/* call LUT method */                                    \n"
                    + "                                                         \n"
                    + "    v_TexCoord = (u_Transform * vec4(tex, 0.0, 1.0)).xy; \n"
                    + "    v_FragCoord = a_position.xy;                         \n"
                    + "}                                                        \n"
                    + "                                                         \n";
    /**
     * Fragment template: main samples the external OES texture at v_TexCoord, clamps it to [0, 1],
     * lets call-slot code change color, then writes gl_FragColor; the helpers are defined before
     * main so call code can use them. RGB2HSV yields hue in degrees, so (1, 0.5, 0) becomes (30,
     * 1, 1). lookUpTable reads a 64-step table laid out as 64 blue tiles across x, each with 64
     * red columns and 64 green rows. It blends the eight nearest entries by each channel's
     * fraction after scaling by 63, then mixes with the original by strength.
     */
    private static final String fragmentShaderSource = "#extension GL_OES_EGL_image_external : require                           \n"
                    + "precision mediump float;                                                 \n"
                    + "                                                                         \n"
                    + "uniform samplerExternalOES u_Sampler;                                    \n"
                    + "varying vec2 v_TexCoord;                                                 \n"
                    + "varying vec2 v_FragCoord;                                                \n"
                    + "                                                                         \n"
                    + "/* implement Sharp method */                                             \n"
                    + "/* implement HDR method */                                               \n"
                    + "/* implement method */                                                   \n"
                    + "/* implement LUT method */                                               \n"
                    + "                                                                         \n"
                    + "mediump vec3 hsv;                                                        \n"
                    + "mediump vec3 RGB2HSV(lowp vec4 color) {                                  \n"
                    + "   float h = 0.0;                                                        \n"
                    + "   float s = 0.0;                                                        \n"
                    + "   float v = 0.0;                                                        \n"
                    + "   float maxRGB = max(max(color.r, color.g), color.b);                   \n"
                    + "   float minRGB = min(min(color.r, color.g), color.b);                   \n"
                    + "   float chroma = maxRGB - minRGB;                                       \n"
                    + "   float diff = 0.0;                                                     \n"
                    + "   if (minRGB == maxRGB) {                                               \n"
                    + "   diff = 0.0; } else                                                    \n"
                    + "   if (color.r == maxRGB) {                                              \n"
                    + "   diff = (color.g - color.b) / chroma;                                  \n"
                    + "   if (color.g < color.b) {                                              \n"
                    + "       diff += 6.0;  }                                                   \n"
                    + "   } else if (color.g == maxRGB) {                                       \n"
                    + "       diff = (color.b - color.r) / chroma;                              \n"
                    + "       diff += 2.0;                                                      \n"
                    + "   } else if (color.b == maxRGB) {                                       \n"
                    + "       diff = (color.r - color.g) / chroma;                              \n"
                    + "       diff += 4.0; }                                                    \n"
                    + "   h = diff * 60.0;                                                      \n"
                    + "   s = maxRGB > 0.0 ? (maxRGB - minRGB) / maxRGB : 0.0;                  \n"
                    + "   v = maxRGB;                                                           \n"
                    + "   return vec3(h, s, v);                                                 \n"
                    + "}                                                                        \n"
                    + "lowp vec4 HSV2RGB(mediump vec3 hsv) {                                    \n"
                    + "   int i;                                                                \n"
                    + "   float R = 0.0;                                                        \n"
                    + "   float G = 0.0;                                                        \n"
                    + "   float B = 0.0;                                                        \n"
                    + "   float RGB_min, RGB_max;                                               \n"
                    + "   RGB_max = (hsv[2] * 100.0) * 2.55;                                    \n"
                    + "   RGB_min = RGB_max * (100.0 - (hsv[1] * 100.0)) / 100.0;               \n"
                    + "   i = int(min(hsv[0] / 60.0, 5.0));                                     \n"
                    + "   int difs = int(hsv[0]) - 60 * i;                                      \n"
                    + "   float RGB_Adj = (RGB_max - RGB_min) * float(difs) / 60.0;             \n"
                    + "   if (i == 0) {                                                         \n"
                    + "       R = RGB_max;                                                      \n"
                    + "       G = RGB_min + RGB_Adj;                                            \n"
                    + "       B = RGB_min;                                                      \n"
                    + "   } else if (i == 1) {                                                  \n"
                    + "       R = RGB_max - RGB_Adj;                                            \n"
                    + "       G = RGB_max;                                                      \n"
                    + "       B = RGB_min;                                                      \n"
                    + "   } else if (i == 2) {                                                  \n"
                    + "       R = RGB_min;                                                      \n"
                    + "       G = RGB_max;                                                      \n"
                    + "       B = RGB_min + RGB_Adj;                                            \n"
                    + "   } else if(i == 3) {                                                   \n"
                    + "       R = RGB_min;                                                      \n"
                    + "       G = RGB_max - RGB_Adj;                                            \n"
                    + "       B = RGB_max;                                                      \n"
                    + "   } else if(i == 4) {                                                   \n"
                    + "       R = RGB_min + RGB_Adj;                                            \n"
                    + "       G = RGB_min;                                                      \n"
                    + "       B = RGB_max;                                                      \n"
                    + "   } else {                                                              \n"
                    + "       R = RGB_max;                                                      \n"
                    + "       G = RGB_min;                                                      \n"
                    + "       B = RGB_max - RGB_Adj;                                            \n"
                    + "   }                                                                     \n"
                    + "   return vec4(R / 255.0, G / 255.0, B / 255.0, 1.0);                    \n"
                    + "}                                                                        \n"
                    + "lowp vec4 clampColor(lowp vec4 color) {                                  \n"
                    + "    color.r = clamp(color.r, 0.0, 1.0);                                  \n"
                    + "    color.g = clamp(color.g, 0.0, 1.0);                                  \n"
                    + "    color.b = clamp(color.b, 0.0, 1.0);                                  \n"
                    + "    return color;                                                        \n"
                    + "}                                                                        \n"
                    + "lowp vec4 lookUpTable(lowp vec4 color, mediump sampler2D texture, lowp float strength) {                                                   \n"
                    + "    highp float length = 64.0 ;                                          \n"
                    + "    vec4 oricolor = color ;                                              \n"
                    + "    highp float redColor = color.r * (length - 1.0);                     \n"
                    + "    highp float greenColor = color.g * (length - 1.0);                   \n"
                    + "    highp float blueColor = color.b * (length - 1.0);                    \n"
                    + "    highp vec2 id000;                                                    \n"
                    + "    highp vec2 id001;                                                    \n"
                    + "    highp vec2 id010;                                                    \n"
                    + "    highp vec2 id011;                                                    \n"
                    + "    highp vec2 id100;                                                    \n"
                    + "    highp vec2 id101;                                                    \n"
                    + "    highp vec2 id110;                                                    \n"
                    + "    highp vec2 id111;                                                    \n"
                    + "    id000.x = (floor(blueColor) / length ) + 0.5 / (length * length) +     ((1.0 / (length * length)) * floor(redColor));                  \n"
                    + "    id000.y = 0.5 / length  + (1.0 / length  * floor(greenColor));       \n"
                    + "    id001.x = (ceil(blueColor) / length ) + 0.5 / (length * length) +      ((1.0 / (length * length)) * floor(redColor));                      \n"
                    + "    id001.y = 0.5 / length  + (1.0 / length  * floor(greenColor));       \n"
                    + "    id010.x = (floor(blueColor) / length ) + 0.5 / (length * length) +       ((1.0 / (length * length)) * floor(redColor));                     \n"
                    + "    id010.y = 0.5 / length  + (1.0 / length  * ceil(greenColor));        \n"
                    + "    id011.x = (ceil(blueColor) / length ) + 0.5 / (length * length) +       ((1.0 / (length * length)) * floor(redColor));                     \n"
                    + "    id011.y = 0.5 / length  + (1.0 / length  * ceil(greenColor));        \n"
                    + "    id100.x = (floor(blueColor) / length ) + 0.5 / (length * length) +       ((1.0 / (length * length)) * ceil(redColor));                      \n"
                    + "    id100.y = 0.5 / length  + (1.0 / length  * floor(greenColor));       \n"
                    + "    id101.x = (ceil(blueColor) / length ) + 0.5 / (length * length) +       ((1.0 / (length * length)) * ceil(redColor));                      \n"
                    + "    id101.y = 0.5 / length  + (1.0 / length  * floor(greenColor));       \n"
                    + "    id110.x = (floor(blueColor) / length ) + 0.5 / (length * length) +       ((1.0 / (length * length)) * ceil(redColor));                      \n"
                    + "    id110.y = 0.5 / length  + (1.0 / length  * ceil(greenColor));        \n"
                    + "    id111.x = (ceil(blueColor) / length ) + 0.5 / (length * length) +       ((1.0 / (length * length)) * ceil(redColor));                      \n"
                    + "    id111.y = 0.5 / length  + (1.0 / length  * ceil(greenColor));        \n"
                    + "    lowp vec4 newColor000 = texture2D(texture, id000);                   \n"
                    + "    lowp vec4 newColor001 = texture2D(texture, id001);                   \n"
                    + "    lowp vec4 newColor010 = texture2D(texture, id010);                   \n"
                    + "    lowp vec4 newColor011 = texture2D(texture, id011);                   \n"
                    + "    lowp vec4 newColor100 = texture2D(texture, id100);                   \n"
                    + "    lowp vec4 newColor101 = texture2D(texture, id101);                   \n"
                    + "    lowp vec4 newColor110 = texture2D(texture, id110);                   \n"
                    + "    lowp vec4 newColor111 = texture2D(texture, id111);                   \n"
                    + "    lowp vec4 r000_100 = mix(newColor000, newColor100, fract(redColor)); \n"
                    + "    lowp vec4 r001_101 = mix(newColor001, newColor101, fract(redColor)); \n"
                    + "    lowp vec4 r011_111 = mix(newColor011, newColor111, fract(redColor)); \n"
                    + "    lowp vec4 r010_110 = mix(newColor010, newColor110, fract(redColor)); \n"
                    + "    lowp vec4 g0 = mix(r000_100, r010_110, fract(greenColor));           \n"
                    + "    lowp vec4 g1 = mix(r001_101, r011_111, fract(greenColor));           \n"
                    + "    lowp vec4 newColor = mix(g0, g1, fract(blueColor));                  \n"
                    + "    color = mix(oricolor, vec4(newColor.rgb, oricolor.a), strength);     \n"
                    + "    color = clampColor(color);                                           \n"
                    + "    return color;                                                        \n"
                    + "}                                                                        \n"
                    + "void main() {                                                            \n"
                    + "    vec4 color = texture2D(u_Sampler, v_TexCoord);                       \n"
                    + "    color = clampColor(color);                                           \n"
                    + "                                                                         \n"
                    + "/* call Sharp method */                                                  \n"
                    + "/* call HDR method */                                                    \n"
                    + "/* call method */                                                        \n"
                    + "/* call LUT method */                                                    \n"
                    + "                                                                         \n"
                    + "    gl_FragColor = color;                                                \n"
                    + "}                                                                        \n"
                    + "                                                                         \n";

    /**
     * Set by setOutputSize together with outputHeight.
     */
    private int outputWidth;
    /**
     * Set by setOutputSize together with outputWidth.
     */
    private int outputHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Rotation sum modulo 360 from setOutputSize; it rotates the texture coordinates in
     * applyEffects and is handed to every effector.
     */
    private int orientation;
    private int baseRotation;
    /**
     * Either the normalized rotation or 0, chosen by forceZero in setTransform, and added into
     * orientation by the next setOutputSize.
     */
    private int rotationOffset;
    /**
     * Normalized by setTransform to [0, 360) and returned by getRotation; orientation takes
     * rotationOffset instead, so forceZero does not change this value.
     */
    private int rotation;
    /**
     * Clock set by setCurrentTime; applyEffects subtracts each entry's start time from it.
     */
    private long currentTime;
    /**
     * outputAspect and scale start from the same default until setOutputSize or setTransform
     * overwrite them.
     */
    private float outputAspect = PlayerConstants.Defaults.FULL_ALPHA;
    /**
     * Passed to every effector's apply right after the entry duration.
     */
    private float scale = PlayerConstants.Defaults.FULL_ALPHA;
    /**
     * Ordered entries; an entry's list position is the index both the shader getters and
     * applyEffects give it. setEffect keeps at most one entry, but every loop here handles any
     * count.
     */
    private final List<TimedEffect> entries = new ArrayList<>();

    /**
     * Replaces any previous entry, so the text from the shader getters changes and a program built
     * before this call holds the old effect's code.
     */
    public void setEffect(long startTime, long duration, EffectSetting effect) {
        this.entries.clear();
        this.entries.add(new TimedEffect(startTime, duration, effect));
    }

    /**
     * Per frame: builds fresh direct buffers for the quad positions and for texture coordinates
     * rotated by orientation, points the program's attributes at them, then runs each entry's
     * vertex and fragment effectors with its elapsed time. The attribute names looked up are those
     * the vertex template declares.
     */
    public void applyEffects(int prog, int[] pixelGroup) {
        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(prog, "a_position"), 2, GLES20.GL_FLOAT, false, 0, BufferUtils.toFloatBuffer(TextureCoords.vertexCoords));
        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(prog, "a_TexCoord"), 2, GLES20.GL_FLOAT, false, 0, BufferUtils.toFloatBuffer(TextureCoords.TexCoordRotator.rotate(TextureCoords.textureCoords, this.orientation % 360)));
        // Vertex effectors are applied until one of them overwrites the vertices.
        boolean vertexApplied = false;
        int totalEffects = this.entries.size();
        for (int index = 0; index < totalEffects; index++) {
            TimedEffect entry = this.entries.get(index);
            // Negative before the entry starts: currentTime 1000 with startTime 3000 gives -2000,
            // which is passed on without clamping.
            long elapsed = this.currentTime - entry.startTime;
            long duration = entry.duration;

            if (!vertexApplied) {
                // Parsed only while a vertex stage still runs for this entry.
                EffectUris.UriReader reader = EffectUris.UriReader.parse(entry.effect.getExtra());
                VertexShader.EffectPreset vertexStage = entry.effect.getEffect().getVertexEffector();
                // Arguments in order: slot index, elapsed time, entry duration, scale, output
                // aspect, rotation offset and orientation, then the parsed extras.
                vertexStage.apply(prog, index, elapsed, duration, this.scale, this.outputAspect, this.rotationOffset, this.orientation, reader);
                // Later entries then skip their vertex stage, but each still runs its fragment
                // stage below.
                if (vertexStage.overwritesVertices()) {
                    vertexApplied = true;
                }
            }

            // A separate reader is parsed from the same extra string for the fragment stage rather
            // than reusing the vertex one.
            EffectUris.UriReader reader = EffectUris.UriReader.parse(entry.effect.getExtra());
            entry.effect.getEffect().getFragmentEffector().apply(prog, index, elapsed, duration, this.scale, this.outputAspect, this.rotationOffset, this.orientation, reader, pixelGroup);
        }
    }

    public float getOutputAspect() {
        // Width over height from the last setOutputSize, or the default before any call.
        return this.outputAspect;
    }

    public int getTextureUnit() {
        return -1;
    }

    public int getTextureIndex() {
        return -1;
    }

    public int getOrientation() {
        // Already reduced modulo 360 by setOutputSize, but negative if the rotation sum was
        // negative.
        return this.orientation;
    }

    /**
     * Folds the template through each entry's fragment effector in list order, each output feeding
     * the next; with no entries the template comes back unchanged.
     */
    public String getFragmentShaderCode() {
        int totalEffects = this.entries.size();
        String shader = fragmentShaderSource;
        for (int index = 0; index < totalEffects; index++) {
            TimedEffect entry = this.entries.get(index);
            shader = entry.effect.getEffect().getFragmentEffector().getShaderCodeString(shader, index);
        }
        return shader;
    }

    public float getScale() {
        // The value last given to setTransform, or the default before any call.
        return this.scale;
    }

    public int getRotation() {
        return this.rotation;
    }

    /**
     * Unlike applyEffects, this asks every entry's vertex effector for code, including entries
     * after one that overwrites vertices.
     */
    public String getVertexShaderCode() {
        int totalEffects = this.entries.size();
        String shader = vertexShaderSource;
        for (int index = 0; index < totalEffects; index++) {
            TimedEffect entry = this.entries.get(index);
            VertexShader.EffectPreset stage = entry.effect.getEffect().getVertexEffector();
            shader = stage.getShaderCodeString(shader, index);
        }
        return shader;
    }

    /**
     * Example: no entries gives false, one SIMPLE entry gives false, and one entry of any other
     * type gives true; with two or more entries the result is true whatever their types.
     */
    public boolean hasActiveEffect() {
        int size = this.entries.size();
        if (size == 0) {
            return false;
        }
        if (size == 1) {
            TimedEffect entry = this.entries.get(0);
            if (entry.effect.getEffect() == ShaderEffectType.SIMPLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the rotation sum at call time, so a later setTransform changes rotationOffset without
     * touching orientation until this runs again.
     */
    public void setOutputSize(int width, int height, int rotation) {
        // Float division: 1920 by 1080 gives 1.78. A height of 0 yields Infinity or NaN, not an
        // exception.
        this.outputAspect = width / (float) height;
        // Example: rotation 270 with offset 180 gives 450 % 360 = 90. A negative sum stays
        // negative, because Java % keeps the sign.
        this.orientation = (rotation + this.baseRotation + this.rotationOffset) % 360;
        this.outputHeight = height;
        this.outputWidth = width;
    }

    /**
     * Example: rotation -90 gives (-90 % 360 + 360) % 360 = 270, and 450 gives 90. Scale reaches
     * effectors on the next applyEffects, but the rotation offset waits for setOutputSize.
     */
    public void setTransform(float scale, int rotation, int viewWidth, int viewHeight, boolean forceZero) {
        this.scale = scale;
        // Normalized to the range [0, 360).
        this.rotation = (rotation % 360 + 360) % 360;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // With forceZero, rotation is still stored but is left out of the orientation that
        // setOutputSize computes.
        if (forceZero) {
            this.rotationOffset = 0;
        } else {
            this.rotationOffset = this.rotation;
        }
    }

    /**
     * Read only by applyEffects, which needs it in the same units as the start times given to
     * setEffect.
     */
    public void setCurrentTime(long time) {
        this.currentTime = time;
    }

    /**
     * Immutable record of one effect and the time window it was set with; startTime and duration
     * use the clock of setCurrentTime.
     */
    private static class TimedEffect {
        public final long startTime;
        public final long duration;
        public final EffectSetting effect;

        private TimedEffect(long startTime, long duration, EffectSetting effect) {
            this.startTime = startTime;
            this.duration = duration;
            this.effect = effect;
        }
    }
}
