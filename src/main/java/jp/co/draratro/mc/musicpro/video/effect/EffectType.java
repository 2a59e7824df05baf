/*
 * Lists the effect kinds, each bound to one EffectStage that does its work: setting shader
 * uniforms during playback, rewriting the fragment shader, and processing a Bitmap. Each
 * EffectKind method forwards to that stage, while setCodeValid toggles a shader flag depending on
 * whether playback time falls inside an effect's span.
 */
package jp.co.draratro.mc.musicpro.video.effect;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.draratro.mc.musicpro.video.player.effects.BaseEffect;
import jp.co.draratro.mc.musicpro.video.player.effects.EffectStage;

public class EffectType {
	public enum EffectKind {
		/**
		 * Each constant's effector is created once, when the enum initializes, and is shared by
		 * every use of that kind.
		 */
		ADJUST_EXPOSURE(new AdjustExposureEffect()),
		/**
		 * A pass-through stage: it sets no uniforms, returns the shader unchanged and hands back
		 * the same Bitmap.
		 */
		SIMPLE(new EffectStage() {

			@Override
			public void applyEffect(int prog, int textureIndex, long currentTime, long duration, float aspect, float progress, int offset, int orientation, EffectUris.UriReader extras, int[] pixelGroup) {
			}

			@Override
			public String transformShader(String fragmentShader, int index) {
				return fragmentShader;
			}

			@Override
			public Bitmap applyBitmap(Bitmap currentBitmap, EffectUris.UriReader effectParam) {
				return currentBitmap;
			}

		});

		private final EffectStage mEffector;

		EffectKind(EffectStage effector) {
			mEffector = effector;
		}

		public void apply(int prog, int textureIndex, long currentTime, long duration, float aspect, float progress, int offset, int orientation, EffectUris.UriReader extras, int[] pixelGroup) {
			mEffector.applyEffect(prog, textureIndex, currentTime, duration, aspect, progress, offset, orientation, extras, pixelGroup);
		}

		Bitmap apply(Bitmap currentBitmap, EffectUris.UriReader effectParam) {
			return mEffector.applyBitmap(currentBitmap, effectParam);
		}

		/**
		 * The check is inclusive at both ends: with duration 500, playtime 0 and 500 set 1.0,
		 * while -1 or 501 set 0.0.
		 */
		public static boolean setCodeValid(int shaderProgram, long playtime, long duration, String parameter) {
			if (0L <= playtime && playtime <= duration) {
				GLES20.glUniform1f(GLES20.glGetUniformLocation(shaderProgram, parameter), 1.0f);
				return true;
			} else {
				GLES20.glUniform1f(GLES20.glGetUniformLocation(shaderProgram, parameter), 0.0f);
				return false;
			}
		}

		public String getShaderCodeString(String fragmentShader, int index) {
			return mEffector.transformShader(fragmentShader, index);
		}

		/**
		 * True for ADJUST_EXPOSURE, whose effector extends BaseEffect, and false for SIMPLE's
		 * anonymous EffectStage.
		 */
		public boolean isAdjustEffector() {
			return mEffector instanceof BaseEffect;
		}
	}

}
