package jp.co.draratro.mc.musicpro.util.questionnaire;

import android.content.Context;

import java.util.Locale;

/**
 * Language code of the device's current locale, sent as "lang" with the questionnaire requests.
 */
public final class LanguageCodes {

    private LanguageCodes() {
    }

    /**
     * The locale's language ("en", "ja"); Chinese keeps its country ("zh-CN", "zh-TW").
     */
    public static String getLanguageCode(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage();
        if ("zh".equals(language) && !locale.getCountry().isEmpty()) {
            return language + "-" + locale.getCountry();
        }
        return language;
    }
}
