package jp.co.draratro.mc.musicpro.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.TrackType;

/**
 * Utility class for generate recording file name.
 * 録音トラックのファイル名を生成するユーティリティクラス
 */
public class RecordingNameUtil
{
    private static final int RANDOM_DIGIT_COUNT = 5;
    private static final String TRACK_PREFIX = "Track_";
    private static final String REGION_PREFIX = "Region_";
    private static final String TAKE_PREFIX = "Take_";

    /**
     * Returns the larger of currentMaxId and the number after the last "_" in the name with the
     * largest number: the longest such suffix, then the last in string order. Null or empty takes return currentMaxId. A name ending in "_"
     * adds 0. A suffix that is not a number makes parseInt throw NumberFormatException.
     */
    public static int maxTrackIndex(List<Take> takes, int currentMaxId)
    {
        int maxIndex = 0;
        String takeName = "";
        if (takes != null && takes.size() > 0) {
            List<String> nameList =
                    takes.stream().map(Take::getName).collect(Collectors.toList());
            Collections.sort(nameList, Comparator.comparing((String n) -> n.substring(n.lastIndexOf("_") + 1).length())
                    .thenComparing(n -> n.substring(n.lastIndexOf("_") + 1)).reversed());
            takeName = nameList.get(0);
            String substr = takeName.substring(
                    takeName.lastIndexOf("_") + 1, takeName.length());
            if (!TextUtils.isEmpty(substr)) {
                maxIndex = Integer.parseInt(substr);
            }
        }
        if (currentMaxId > maxIndex) {
            maxIndex = currentMaxId;
        }
        return maxIndex;
    }

    /**
     * Get a random file name not exist in library.
     * ライブラリー内に存在しないファイル名を取得
     *
     * @param trackType the type of the track file.
     * @return generated file name
     */
    public static String createFileName(
            TrackType trackType,
            String ext,
            int index
    ) {
        StringBuffer buffer = new StringBuffer();
        switch (trackType) {
            case TRACK_FILE_TAKE:
                buffer.append(TAKE_PREFIX);
                break;
            case TRACK_FILE_REGION:
                buffer.append(REGION_PREFIX);
                break;
            case TRACK_FILE:
                buffer.append(TRACK_PREFIX);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + trackType);
        }

        Date date = new Date(System.currentTimeMillis());
        // The date uses the default locale's format, so the digits follow the device setting.
        buffer.append(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date));
        buffer.append("_");
        buffer.append(randomDigits());
        if (!TextUtils.isEmpty(ext)) {
            buffer.append(ext);
        }

        if (MusicLibraryUtil.getTrackFile(buffer.toString(), index).exists()) {
            return createFileName(trackType, ext, index);
        }

        return buffer.toString();
    }

    /**
     * Five different digits from 0 to 9, giving at most C(10,5) = 252 sets. They come out in
     * HashSet iteration order, not the order they were drawn.
     */
    private static String randomDigits()
    {
        Random rand = new Random();
        Set<Integer> setRand = new HashSet<>();
        while (setRand.size() < RANDOM_DIGIT_COUNT) {
            int randomNum = rand.nextInt(10);
            setRand.add(randomNum);
        }
        Iterator<Integer> iterator = setRand.iterator();
        StringBuffer stringBuffer = new StringBuffer();
        while (iterator.hasNext()) {
            stringBuffer.append("" + iterator.next());
        }
        return stringBuffer.toString();
    }
}
