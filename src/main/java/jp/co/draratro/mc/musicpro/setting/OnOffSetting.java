/*
 * Offers ON and OFF by display label, with ON as the default.
 */
package jp.co.draratro.mc.musicpro.setting;

import java.util.ArrayList;
import java.util.List;

public enum OnOffSetting {
    ON("ON"), OFF("OFF");

    private final String mDisplayText;

    OnOffSetting(String displayText) {
        mDisplayText = displayText;
    }

    public static OnOffSetting getDefaultValue() {
        return ON;
    }

    /**
     * Labels come in ON, OFF order, so index 0 is ON, matching the declaration order and
     * ordinal().
     */
    public static String[] getOptions() {
        List<String> options = new ArrayList<>();
        options.add(ON.mDisplayText);
        options.add(OFF.mDisplayText);
        return options.toArray(new String[0]);
    }

    public String getDisplayText() {
        return mDisplayText;
    }
}
