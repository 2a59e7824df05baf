/*
 * Picks the preset AspectRatio nearest to a video's width-to-height ratio, swapping sides for
 * quarter-turn rotations. It falls back to the default constant when there is no input or a side
 * is zero or negative.
 */
package jp.co.draratro.mc.musicpro.video.utils;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.video.constants.VideoConstants;
import video.display.AspectRatio;
import jp.co.draratro.mc.musicpro.video.input.InputContent;
import jp.co.draratro.mc.musicpro.video.model.Metadata;

public class AspectRatioUtils {

    private AspectRatioUtils() {
    }

    @NonNull
    public static AspectRatio getAspectRatio(
            @Nullable InputContent<?> inputContent
    ) {
        return inputContent == null ? VideoConstants.DEFAULT_ASPECT_RATIO : findClosestAspectRatio(
                inputContent.getRotation(), inputContent.getWidth(), inputContent.getHeight()
        );
    }

    private static AspectRatio findClosestAspectRatio(
            int rotation, double width, double height
    ) {
        if (width <= 0 || height <= 0) {
            return VideoConstants.DEFAULT_ASPECT_RATIO;
        }

        // An odd quarter turn swaps the sides: 1080 by 1920 with rotation 90 gives 1920 / 1080 ≈
        // 1.78.
        double ratio = rotation % 180 == 0 ?
                width / height :
                height / width;

        AspectRatio closest = null;
        double diff = Double.MAX_VALUE;

        for (AspectRatio option : AspectRatio.getOptions()) {
            double optionDiff = Math.abs(ratio - option.getRatio().doubleValue());
            // The strict comparison keeps the earlier option on a tie. With no options at all, the
            // result is null.
            if (diff > optionDiff) {
                diff = optionDiff;
                closest = option;
            }
        }

        return closest;
    }

    public static AspectRatio getAspectRatioFromUri(Uri uri, String path) {
        Metadata metadata = VideoInfoLoader.loadFromPath(path);

        return findClosestAspectRatio(
                metadata.getRotation(), metadata.getWidth(), metadata.getHeight()
        );
    }
}
