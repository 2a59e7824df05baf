/*
 * Renders one track by rendering each of its take items, mixing their blocks and scaling the
 * result by the track volume. load() builds one TakePlayItem per take and hands each this item's
 * cache, so the cache must be set before load() is called.
 */
package jp.co.draratro.mc.musicpro.data.play;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class TrackPlayItem extends BasePlayItem {

    private Project track;
    /**
     * Reused per render: cleared first, then filled with one pooled chunk per take.
     */
    List<AudioChunk> chunks = Collections.synchronizedList(new ArrayList<>());

    public TrackPlayItem() {
        type = ItemType.TRACK;
    }

    @Override
    public float[] render(ReadRequest request) {
        long startTime = System.currentTimeMillis();
        prepare(this, request);
        chunks.clear();
        // Sort keys start at (mixIndex + 1) * 10000 and grow by the running sum of child indexes;
        // with mix index 0, three takes get 10000, 10001 and 10003.
        int takeIndex = (request.getMixIndex() + 1) * 10000;
        for (int i = 0; i < children.size(); i++) {
            float[] inputData = children.get(i).render(request);
            takeIndex += i;
            AudioChunk chunk = PlayExecutor.getInstance().acquireProject(inputData, takeIndex);
            chunks.add(chunk);
        }
        LogUtils.debug("ProjectPlayItem trackPlayItem readData " + (System.currentTimeMillis() - startTime) + " size " + children.size());
        float gainTrackRegion = DecibelConverter.toLinearGain(track.getTrackVolume());
        // Non-orchestra tracks are mixed with gain 5.0, orchestra tracks with 1.0.
        float gain = TrackType2.TRACK_TYPE_ORCHESTRA.getId() != track.getTrackType() ? 5.0f : 1.0f;
        float[] toProcess = mixData(chunks, gain);
        LogUtils.debug("ProjectPlayItem trackPlayItem readData mix " + (System.currentTimeMillis() - startTime));
        // The track volume, turned into a linear gain, goes to the base processing and is then
        // applied to the samples.
        process(this, toProcess, gainTrackRegion);
        applyGain(toProcess, gainTrackRegion);
        LogUtils.debug("ProjectPlayItem trackPlayItem readData effect " + (System.currentTimeMillis() - startTime) + " exportPlayerVolume:" + volume + " gain:" + gainTrackRegion);
        return toProcess;
    }

    @Override
    public long getEndTime() {
        long maxTime = 0;
        CopyOnWriteArrayList<TakeGroup> groups = track.getGroups();
        if (groups != null) {
            for (TakeGroup group : track.getGroups()) {
                maxTime = Math.max(maxTime, group.getSortOrder());
            }
        } else {
            maxTime = Math.max(0, track.getTotalPosition());
        }
        return maxTime;

    }

    public Project getTrack() {
        return track;
    }
    public void load(Project track, PlayItemPool.PlayMode playerTime) {
        // Children are rebuilt from scratch, one pooled take item per take, each given this item's
        // current cache and position callback.
        children.clear();
        this.track = track;
        for (Take item : track.getTakes()) {
                TakePlayItem playItem = (TakePlayItem) PlayItemPool.getInstance().obtain(ItemType.TAKE, playerTime);
                playItem.ready = false;
                playItem.setSource(this.track, item, audioTrack);
                playItem.setPositionCallback(positionCallback);
                children.add(playItem);
        }
    }

}
