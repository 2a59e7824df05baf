package jp.co.draratro.mc.musicpro.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;

/**
 * Naming helpers for takes and projects.
 */
public class TakeNamer {
    private static final String TAKE_PREFIX = "Take_";

    /** "Take_yyyyMMdd.wav" - file name dated today. */
    public static String newTakeFileName() {
        return TAKE_PREFIX + todayDate() + ".wav";
    }

    /**
     * The larger of {@code select} and the number after the last "_" of the
     * take name that sorts last.
     *
     * @param takes  the existing takes (may be null or empty)
     * @param select a take number to compare against
     */
    public static int nextTakeNumber(List<Take> takes, int select) {
        int maxnum = 0;
        if (takes != null && takes.size() > 0) {
            List<String> takeTitleList = takes.stream()
                    .map(Take::getName)
                    .collect(Collectors.toList());
            // Names are sorted by the digit count of their number, then as strings, so the
            // number comes from the name with the largest number. Example: "Take_9" and "Take_10" give 10.
            Collections.sort(takeTitleList, Comparator.comparing((String n) -> takeNumberText(n).length())
                    .thenComparing(TakeNamer::takeNumberText).reversed());
            String name = takeTitleList.get(0);
            // The number is the text after the last "_", or the whole name if there is no "_".
            // Non-digit text makes parseInt throw NumberFormatException.
            String nameNum = name.substring(name.lastIndexOf("_") + 1, name.length());
            if (!TextUtils.isEmpty(nameNum)) {
                maxnum = Integer.parseInt(nameNum);
            }
        }

        if (select > maxnum) {
            return select;
        } else {
            return maxnum;
        }
    }

    private static String takeNumberText(String name) {
        return name.substring(name.lastIndexOf("_") + 1);
    }

    /** Display name shown for take number {@code i} ("Take_3"). */
    public static String takeNameFor(int i) {
        // The %d digits follow the default locale's digit set.
        return TAKE_PREFIX + String.format(Locale.getDefault(), "%d", i);
    }

    private static String todayDate() {
        Date date = new Date(System.currentTimeMillis());
        // Formatted in the device's default time zone.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
    }

    /** Appends the .wav extension. */
    public static String withWavExtension(String projectName) {
        return projectName + ".wav";
    }

    /**
     * A name that is not yet taken by any project: {@code name}, or
     * {@code name(n)} with the first free number {@code n} from 1 when it is.
     */
    public static String uniqueName(String name, List<Project> trackList) {
        List<String> nameList = new ArrayList<>();
        // trackList must not be null. Matching is exact and case-sensitive. Example: with "Song"
        // and "Song(1)" taken, the result is "Song(2)".
        for (Project track : trackList) {
            nameList.add(track.getSongTitle());
        }

        int addMount = 0;
        String savePjtName = name;
        while (nameList.contains(savePjtName)) {
            addMount++;
            savePjtName = name + "(" + addMount + ")";
        }
        return savePjtName;
    }
}
