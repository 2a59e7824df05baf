/*
 * Turns a subtitle font name into an Android Typeface and keeps every successfully loaded face in
 * one process-wide map, so each font is read from app resources only once. The enum pairs each
 * name string with a resource id. getTypeface looks that id up by name and loads the font through
 * the application context. SERIF is answered with the system serif face. A name whose load throws
 * gets the system sans-serif face instead.
 */
package jp.co.draratro.mc.musicpro.video.subtitles;

import android.graphics.Typeface;

import androidx.annotation.NonNull;

import java.util.Hashtable;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;

/**
 * Cache used for font used to display subtitles.
 */
public class FontCache {
    static final String DEFAULT_FONT_PATH = "/system/fonts/Roboto-Regular.ttf";
    /**
     * Shared by all callers. getTypeface does the check, the load and the put as one step under
     * this map's lock, so two threads asking for the same uncached name never both load it.
     */
    private final static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    public static Typeface getTypeface(@NonNull String fontName) {
        synchronized (typefaceCache) {
            // Only successful loads are stored. SERIF returns before the put, and a failed load
            // returns from the catch, so neither is cached and both come through this branch on
            // every call.
            if (!typefaceCache.containsKey(fontName)) {
                try {
                    if(FontName.SERIF.getName().equals(fontName)){
                        return Typeface.SERIF;
                    }

                    // Any exception thrown here is caught below and yields SANS_SERIF. That
                    // includes a lookup whose id, such as the -1 returned for an unknown name,
                    // names no font resource.
                    Typeface typeface = MusicProApp.getAppContext().getResources().getFont(FontName.getIdByName(fontName));
                    typefaceCache.put(fontName, typeface);
                } catch (Exception e) {
                    return Typeface.SANS_SERIF;
                }
            }
            return typefaceCache.get(fontName);
        }
    }

    /**
     * Name strings and ids for the selectable subtitle fonts. SANS_SERIF and SERIF carry 0 and 1
     * rather than ResourceIds entries, and getTypeface answers SERIF before any lookup.
     */
    public enum FontName {
        SANS_SERIF("SANS-SERIF", 0),
        SERIF("SERIF", 1),
        A02_POPPINS_SEMIBOLD("A02_POPPINS_SEMIBOLD", ResourceIds.Id.a02_poppins_semibold),
        A04_ALLERTASTENCIL_REGULAR("A04_ALLERTASTENCIL_REGULAR", ResourceIds.Id.a04_allertastencil_regular),
        A05_CONCERTONE_REGULAR("A05_CONCERTONE_REGULAR", ResourceIds.Id.a05_concertone_regular),
        A08_BIORHYME_LIGHT("A08_BIORHYME_LIGHT", ResourceIds.Id.a08_biorhyme_light),
        A10_SHRIKHAND_REGULAR("A10_SHRIKHAND_REGULAR", ResourceIds.Id.a10_shrikhand_regular),
        A11_GRAVITASONE_REGULAR("A11_GRAVITASONE_REGULAR", ResourceIds.Id.a11_gravitasone_regular),
        A12_AMATICSC_BOLD("A12_AMATICSC_BOLD", ResourceIds.Id.a12_amaticsc_bold),
        A14_COVEREDBYYOURGRACE_REGULAR("A14_COVEREDBYYOURGRACE_REGULAR", ResourceIds.Id.a14_coveredbyyourgrace_regular),
        A15_BADSCRIPT_REGULAR("A15_BADSCRIPT_REGULAR", ResourceIds.Id.a15_badscript_regular),
        A16_GAEGU_REGULAR("A16_GAEGU_REGULAR", ResourceIds.Id.a16_gaegu_regular),
        A17_GOCHIHAND_REGULAR("A17_GOCHIHAND_REGULAR", ResourceIds.Id.a17_gochihand_regular),
        A18_PINYONSCRIPT_REGULAR("A18_PINYONSCRIPT_REGULAR", ResourceIds.Id.a18_pinyonscript_regular),
        A20_OOOHBABY_REGULAR("A20_OOOHBABY_REGULAR", ResourceIds.Id.a20_ooohbaby_regular),
        J01_MPLUSROUNDED1C_BOLD("J01_MPLUSROUNDED1C_BOLD", ResourceIds.Id.j01_mplusrounded1c_bold),
        J02_MPLUSROUNDED1C_MEDIUM("J02_MPLUSROUNDED1C_MEDIUM", ResourceIds.Id.j02_mplusrounded1c_medium),
        J04_YUSEIMAGIC_REGULAR("J04_YUSEIMAGIC_REGULAR", ResourceIds.Id.j04_yuseimagic_regular),
        J06_ROCKNROLLONE_REGULAR("J06_ROCKNROLLONE_REGULAR", ResourceIds.Id.j06_rocknrollone_regular),
        J07_ZENKURENAIDO_REGULAR("J07_ZENKURENAIDO_REGULAR", ResourceIds.Id.j07_zenkurenaido_regular),
        J08_POTTAONE_REGULAR("J08_POTTAONE_REGULAR", ResourceIds.Id.j08_pottaone_regular),
        ;
        final String name;
        final int id;

        FontName(String name, int id) {
            this.name = name;
            this.id = id;
        }

        /**
         * Scans all constants in declaration order and compares the stored name string, not the
         * enum constant's own name. It returns the first match's id, or -1 when nothing matches,
         * including for null.
         */
        public static int getIdByName(final String name) {
            for (FontName fontName: FontName.values()) {
                if (fontName.getName().equals(name)) {
                    return fontName.getId();
                }
            }
            return -1;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
