/*
 * Stores an effect's strength as the "strength" query parameter of an effect URI and reads it
 * back.
 */
package jp.co.draratro.mc.musicpro.video.effect;

public class EffectStrength {
	private final static String STRENGTH_KEY = "strength";

	public static float readStrength(EffectUris.UriReader reader) {
		String strengthStr = reader.getParam(STRENGTH_KEY);
		// A missing parameter yields 0; non-numeric text makes parseFloat throw
		// NumberFormatException.
		if (strengthStr != null) {
			return Float.parseFloat(strengthStr);
		}
		return 0;
	}

	public static void writeStrength(EffectUris.UriWriter writer, float strength) {
		String strengthStr = String.valueOf(strength);
		writer.appendParam(STRENGTH_KEY, strengthStr);
	}
}
