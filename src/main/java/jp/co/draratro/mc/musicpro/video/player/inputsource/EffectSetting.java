/*
 * Pairs a shader effect type with an optional parameter string and carries the pair across Parcel
 * boundaries. The nested factory looks up the effect by its enum constant name, and either stores
 * a given string as it is or builds one from a float strength.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.draratro.mc.musicpro.video.effect.EffectStrength;
import jp.co.draratro.mc.musicpro.video.effect.EffectUris;

public class EffectSetting implements Parcelable {

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<EffectSetting> CREATOR = new Creator<EffectSetting>() {
        @Override
        public EffectSetting createFromParcel(Parcel in) {
            return new EffectSetting(in);
        }

        @Override
        public EffectSetting[] newArray(int size) {
            return new EffectSetting[size];
        }
    };
    private final String params;
    private final ShaderEffectType effect;

    public EffectSetting(ShaderEffectType effect, String params) {
        this.effect = effect;
        this.params = params;
    }

    protected EffectSetting(Parcel in) {
        // The read order, effect then params, must match the write order in writeToParcel, or the
        // fields are swapped or misread.
        effect = (ShaderEffectType) in.readValue(EffectSetting.class.getClassLoader());
        params = in.readString();
    }

    /**
     * Returns the parameter string, which is null for a setting made by createSimple.
     */
    public String getExtra() {
        return params;
    }

    public ShaderEffectType getEffect() {
        return effect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(effect);
        dest.writeString(params);
    }

    public static class EffectSettingFactory {
        public static EffectSetting createFloatSetting(String effectName, float value) {
            // valueOf needs an exact constant name: "ADJUST_EXPOSURE" resolves, while
            // "adjust_exposure" throws IllegalArgumentException.
            ShaderEffectType specifiedEffect = ShaderEffectType.valueOf(effectName);
            EffectUris.UriWriter uriWriter = new EffectUris.UriWriter();
            // The strength is written into a fresh UriWriter, and the built string becomes the
            // setting's params.
            EffectStrength.writeStrength(uriWriter, value);
            return new EffectSetting(specifiedEffect, uriWriter.build());
        }

        public static EffectSetting createStringSetting(String effectName, String value) {
            ShaderEffectType specifiedEffect = ShaderEffectType.valueOf(effectName);
            return new EffectSetting(specifiedEffect, value);
        }

        public static EffectSetting createSimple() {
            return new EffectSetting(ShaderEffectType.SIMPLE, null);
        }
    }
}
