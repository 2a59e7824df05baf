/*
 * Supplies zero-filled blocks while the position lies within the video interval and zero-length
 * arrays outside it.
 */
package jp.co.draratro.mc.musicpro.data.play;

import java.util.Arrays;

import jp.co.draratro.mc.musicpro.util.AudioDataUtils;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;

public class VideoPlayItem extends BasePlayItem {

    private VideoInterval videoModel;
    private float[] blankBuffer;

    @Override
    public float[] render(ReadRequest request) {
        long pos = request.getPosition();
        // Both bounds are inclusive, and videoModel must be set before render is called.
        if (pos < videoModel.getStartTimeMs() || pos > getVideoEndTime()) {
            return request.getEmptyBuffer();
        }
        // The byte size from scaleBy192 divided by 4 bytes per float; the zeroed array is reused
        // while that size stays the same.
        int sizeRequest = (int) (AudioDataUtils.scaleBy192(request.getBlockCount(), request.getChannels()) / 4);
        if (blankBuffer == null || blankBuffer.length != sizeRequest) {
            blankBuffer = new float[sizeRequest];
            Arrays.fill(blankBuffer, 0.0f);
        }
        return blankBuffer;
    }

    public long getVideoEndTime() {
        // 0 without a model, which leaves ProjectPlayItem.getEndTime to the tracks alone.
        if (videoModel != null) {
            return videoModel.getStartTimeMs() +  videoModel.getDurationMs();
        }
        return 0;
    }

    public void setVideoModel(VideoInterval videoModel) {
        this.videoModel = videoModel;
    }
}
