/*
 * Renders one block of a whole scene by fanning out to child items and mixing their output.
 * prepare() rebuilds the children from the scene's visible tracks that have takes, plus an
 * optional video item and a click item for count-in. It also sets the shared AudioFlags fields
 * that steer pitch read-ahead. render() calls prepare() on every block, loads each child's samples
 * on PlayExecutor threads and waits for all of them, then sorts the chunks by sort key, mixes them
 * and applies processing plus an optional master gain. A scene must be set through setProject
 * before render or getEndTime is called.
 */
package jp.co.draratro.mc.musicpro.data.play;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import playback.AudioFlags;
import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchManager;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioChunkCache;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.setting.OnOffOption2;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.AudioDataUtils;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Play item for a whole project: mixes the data of its track, video and click items.
 */
public class ProjectPlayItem extends BasePlayItem {

    private Scene project;

    /**
     * Added as a child after the tracks on every prepare(), and its end time can extend
     * getEndTime(); a new value takes effect on the next prepare().
     */
    private VideoPlayItem videoPlayItem;

    /**
     * Project-wide settings read by the count-in checks, which fetch them again if this is ever
     * null.
     */
    private ProjectManager settings = ProjectManager.getInstanceForContext(MusicProApp.getAppContext());

    public static final int PLAY_FROM_PLAYER = 0;
    public static final int PLAY_FROM_EDIT = 1;
    public static final int PLAY_FROM_PREVIEW = 2;
    public static final int PLAY_FROM_VIDEO_EDIT = 3;
    /**
     * Which screen started playback, one of the PLAY_FROM_ constants; the initial -1 matches none
     * of them, so both count-in checks return false until setFromInterface is called.
     */
    private int interfaceType = -1;
    private static String TAG = "l";

    /**
     * Chunks of the block being rendered; loadChunks swaps in a new list on every load, so only
     * the last load's chunks reach sorting and mixing.
     */
    private List<AudioChunk> chunks =  new CopyOnWriteArrayList<>();

    public ProjectPlayItem(AudioChunkCache audioChunkCache) {
            // The cache is stored in the inherited audioTrack field and handed to every
            // TrackPlayItem built in prepare().
            audioTrack = audioChunkCache;
    }

    /**
     * Keeps only the first scaleBy48(32 - latency % 32, 2) values of each chunk; for example a
     * latency of 40 leaves a remainder of 8, so scaleBy48(24, 2) values are kept, and a multiple
     * of 32 leaves chunks whole.
     */
    private void cutChunkEnds() {
        for (AudioChunk chunk : chunks) {
            LogUtils.debugWithTag("pitch", " cut end " + chunk.getSamples().length);
            int noUseLength = (int) (AudioFlags.latency % 32);
            LogUtils.debugWithTag("pitch", " cut end noUseLength " + noUseLength );
            LogUtils.logFloatArray("pitch", chunk.getSamples());
            if (noUseLength > 0) {
                int neededSize = (int) AudioDataUtils.scaleBy48(32 - noUseLength, 2);
                float[] trimmedSamples = new float[neededSize];
                System.arraycopy(chunk.getSamples(), 0, trimmedSamples, 0, neededSize);
                chunk.setSamples(trimmedSamples);
            }
        }
    }

    /**
     * Keeps only the last scaleBy48(latency % 32, 2) values that end at index blockLength, that is, the
     * values from blockLength - n up to blockLength. Empty chunks are skipped, and chunks stay whole when
     * latency is a multiple of 32.
     */
    private void cutChunkStarts(ReadRequest request, long latency, long blockLength) {
        for (AudioChunk chunk : chunks) {
            if (chunk.getSamples().length == 0) {
                continue;
            }
            LogUtils.logFloatArray("pitch head " + request.getPosition(), chunk.getSamples());
            int noUseLength = (int) AudioDataUtils.scaleBy48((int) (AudioFlags.latency % 32), 2);
            if (noUseLength > 0) {
                float[] trimmedSamples = new float[noUseLength];
                // Each chunk must hold at least blockLength values, otherwise System.arraycopy
                // throws IndexOutOfBoundsException.
                int noUseIndex = (int) (blockLength - noUseLength);
                LogUtils.debugWithTag("pitch", " no use data " + noUseIndex);
                System.arraycopy(chunk.getSamples(),
                        noUseIndex,
                        trimmedSamples, 0, noUseLength);
                chunk.setSamples(trimmedSamples);
            }
        }
    }

    /**
     * Fetches one block from every child in parallel and blocks the calling thread until onData
     * has been called once per child.
     */
    private void loadChunks(ReadRequest request) {
        // Pooled chunks from the previous block are released before new ones are acquired.
        PlayExecutor.getInstance().releaseProjects();
        List<AudioChunk> blockChunks = new CopyOnWriteArrayList<>();
        // The field points at the new list before any fetch starts, so the callbacks and the later
        // sort in render() work on the same list.
        chunks = blockChunks;
        // One count per child; with no children the latch starts at zero and await() returns at
        // once, leaving an empty list.
        CountDownLatch latch = new CountDownLatch(children.size());
        for (int i = 0; i < children.size(); i++) {
            int finalI = i;
            DataFetchTask fetchTask = PlayExecutor.getInstance().acquireFetchItem(children.get(i), new PlayExecutor.DataCallback() {
                @Override
                public void onData(float[] renderedSamples, int priority) {
                    // Each child's output is wrapped in a pooled AudioChunk whose sort key is the
                    // priority passed back; chunks are appended in arrival order, which is why
                    // render() sorts them.
                    AudioChunk audioChunk = PlayExecutor.getInstance().acquireProject(renderedSamples, priority);
                    blockChunks.add(audioChunk);
                    latch.countDown();
                }
            }, request, finalI);
            PlayExecutor.getInstance().executeFetch(fetchTask);
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            LogUtils.debugWithTag(TAG, "projectPlayItem countDownLatch exception " + e.getMessage());
            // On interruption the partial results are dropped so render() mixes an empty list, and
            // the interrupt flag is restored for callers.
            chunks = new CopyOnWriteArrayList<>();
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public synchronized float[] render(ReadRequest request) {
        LogUtils.debugWithTag(TAG, " readData");
        long startTime = System.currentTimeMillis();
        // Both prepare steps run on every block: the inherited prepare(this, request), then
        // prepare(), which rebuilds the children from the current scene and resets the AudioFlags
        // pitch fields.
        prepare(this, request);
        prepare();
        // With pitch enabled, read ahead over the latency in steps of 32
        if (AudioFlags.pitchEnabled) {
            // The clone carries position, channel count and block count but gets its own buffers,
            // so moving its position leaves the caller's request unchanged.
            ReadRequest aheadRequest = request.clone();
            // The read window runs from position + offsetStart to position + latency; for example
            // position 1000, offsetStart 0 and latency 70 give readPosition 1000 and readEnd 1070.
            long readPosition = aheadRequest.getPosition() + AudioFlags.offsetStart;
            long readEnd = aheadRequest.getPosition() + AudioFlags.latency;
            long blockLength = AudioDataUtils.scaleBy48(32L, 2);
            LogUtils.debugWithTag("PitchUpdate", " position " + readPosition + " offset_start " + AudioFlags.offsetStart + " latency " + AudioFlags.latency);

            if (readPosition < readEnd) {
                aheadRequest.setPosition(readPosition);
                // Each pass loads a block and steps 32 ahead, and offsetStart grows by 32 for
                // every step that stays within readEnd, so later calls start further ahead. In the
                // example, blocks load at 1000, 1032 and 1064 and offsetStart ends at 64. The step
                // to 1096 passes 1070, so the chunks of the 1064 block are trimmed by
                // cutChunkStarts and kept.
                while (true) {
                    loadChunks(aheadRequest);
                    readPosition += 32;
                    if (readPosition > readEnd) {
                        cutChunkStarts(aheadRequest, readEnd, blockLength);
                        break;
                    }
                    AudioFlags.offsetStart += 32;
                    aheadRequest.setPosition(readPosition);
                }
            } else {
                // Both branches load the single block at readPosition; the getEndTime() call here
                // still rebuilds track items in the PLAYERTIME pool.
                if (request.getPosition() + 32 > getEndTime()) {
                    aheadRequest.setPosition(readPosition);
                    loadChunks(aheadRequest);
                } else {
                    aheadRequest.setPosition(readPosition);
                    loadChunks(aheadRequest);
                }
            }
        } else {
            // Without pitch the block is read at the requested position itself.
            loadChunks(request);
        }

        // Ascending sort key, so chunks reach mixData in key order whatever order the fetches
        // finished in.
        chunks.sort(new Comparator<AudioChunk>() {
            @Override
            public int compare(AudioChunk o1, AudioChunk o2) {
                return o1.getSortKey() - o2.getSortKey();
            }
        });
        LogUtils.debugWithTag(TAG, " ProjectPlayItem cacheRunnable time:" + (System.currentTimeMillis() - startTime));
        float[] cacheTemp = mixData(chunks, 1.0f);
        // An empty mix result returns a new empty array and skips both processing and the master
        // gain.
        if (cacheTemp.length == 0) {
            return new float[0];
        }
        process(this, cacheTemp, 1.0f);
        // Only when the listener reports zero hop size and zero channels is its getFrameSize()
        // value passed through DecibelConverter.toLinearGain and applied to the whole mix.
        if (listener != null && listener.getHopSize() == 0 && listener.getChannels() == 0) {
            float gainMaster = DecibelConverter.toLinearGain(listener.getFrameSize());
            applyGain(cacheTemp, gainMaster);
            LogUtils.debugWithTag(TAG, " ProjectPlayItem exportPlayerVolume:" + gainMaster);
        }

        LogUtils.debugWithTag(TAG, " ProjectPlayItem mix run time:" + (System.currentTimeMillis() - startTime) + " size:" + children.size() + " mixData:" + cacheTemp.length);
        return cacheTemp;
    }

    @Override
    public synchronized long getEndTime() {
        PlayItemPool.getInstance().markReady(PlayItemPool.PlayMode.PLAYERTIME);
        long result = 0;
        for (Project item : project.getTracks()) {
            if (item.getTakes().size() != 0 && !item.isHidden()) {
                TrackPlayItem playItem = (TrackPlayItem) PlayItemPool.getInstance().obtain(ItemType.TRACK, PlayItemPool.PlayMode.PLAYERTIME);
                playItem.ready = false;
                playItem.load(item, PlayItemPool.PlayMode.PLAYERTIME);
                if (playItem.getEndTime() > result) {
                    result = playItem.getEndTime();
                }
            }
        }
        if (videoPlayItem != null && result < videoPlayItem.getVideoEndTime()) {
            result = videoPlayItem.getVideoEndTime();
        }
        return result;
    }

    public Scene getProject() {
        return project;
    }

    /**
     * Fetches settings again if they are null, then returns true only when count-in mode equals
     * the ON display text and playback comes from the player or preview screen.
     */
    public boolean isCountInOn(){
        if (settings == null) {
            settings = ProjectManager.getInstanceForContext(MusicProApp.getAppContext());
        }
        if (settings.getProjectSettings().getCountInMode().equals(OnOffOption2.ON.getDisplayText())
            && (interfaceType == PLAY_FROM_PLAYER || interfaceType == PLAY_FROM_PREVIEW)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if Need Count_in Play.
     */
    public boolean isNeedCountInPlay() {
        if (settings == null) {
            settings = ProjectManager.getInstanceForContext(MusicProApp.getAppContext());
        }
        boolean result = false;
        // Only the player and preview screens read their own count-in flags; edit, video edit and
        // unknown types always give false.
        switch (interfaceType) {
            case PLAY_FROM_PLAYER:
                result = settings.getProjectSettings().isCountInForPlayer();
                break;
            case PLAY_FROM_PREVIEW:
                result = settings.getProjectSettings().isCountInForPreview();
                break;
            case PLAY_FROM_EDIT:
                LogUtils.info("isNeedCountInPlay PLAY_FROM_EDIT ");
                break;
            case PLAY_FROM_VIDEO_EDIT:
                LogUtils.info("isNeedCountInPlay PLAY_FROM_VIDEO_EDIT ");
                break;
            default:
                LogUtils.info("isNeedCountInPlay unKnow interface");
                break;
        }
        return result;
    }


    public synchronized void prepare() {
        clear();
        // Pitch and vocal flags start false on every rebuild and are set again from the scene
        // below.
        AudioFlags.pitchEnabled = false;
        AudioFlags.vocalPresent = false;
        PlayItemPool.getInstance().markReady(PlayItemPool.PlayMode.PLAYER);
        // A positive scene channel turns pitch read-ahead on; otherwise offsetStart returns to 0,
        // so the next pitched playback starts its window at the request position.
        if (project.getChannel() > 0) {
            AudioFlags.pitchEnabled = true;
        } else {
            AudioFlags.offsetStart = 0;
        }
        for (Project item : project.getTracks()) {
            if (item.getTakes().size() != 0 && !item.isHidden()) {
                if (item.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId()) {
                    AudioFlags.vocalPresent = true;
                }
                // Latency is fetched only while it is still 0, from the first visible track with
                // takes and a positive lyric count; later tracks do not override it, and this
                // method never resets it.
                if (AudioFlags.latency == 0 && item.getTakes() != null
                        && item.getTakes().size() > 0 && item.getLyricCount()>0) {
                    AudioFlags.latency = PitchManager.getInstance().getPlayerLatency(item.getTrackId());
                }
                TrackPlayItem playItem = (TrackPlayItem) PlayItemPool.getInstance().obtain(ItemType.TRACK, PlayItemPool.PlayMode.PLAYER);
                // A null item from the pool is skipped, leaving that track out of the mix.
                if (playItem != null) {
                    playItem.ready = false;
                    // The cache must be set before load(), because TrackPlayItem.load passes its
                    // own audioTrack to every take item it creates.
                    playItem.setAudioTrack(audioTrack);
                    playItem.load(item, PlayItemPool.PlayMode.PLAYER);
                    playItem.setPositionCallback(positionCallback);
                    children.add(playItem);
                }
            }
        }
        // Children keep this order, tracks first, then video, then click, and loadChunks passes
        // each child's index to its fetch.
        if (videoPlayItem != null) {
            children.add(videoPlayItem);
        }
        // A click item is added when either count-in check passes; it is built from the settings
        // of ProjectManager.getInstance().
        if (isNeedCountInPlay()  || isCountInOn()) {
            children.add(new ClickPlayItem(ProjectManager.getInstance().getProjectSettings()));
        }
    }

    /**
     * Only the count-in checks in prepare() read this, so a new type applies from the next
     * prepare() call, which render makes on every block.
     */
    public void setFromInterface(int interfaceType) {
        LogUtils.debug("ProjectPlayItem setFromInterFace " + interfaceType);
        this.interfaceType = interfaceType;
    }

    public void setProject(Scene project) {
        // prepare() runs at once, so the scene must be non-null here.
        this.project = project;
        prepare();
    }

    public void setVideoPlayItem(VideoPlayItem videoPlayItem) {
        this.videoPlayItem = videoPlayItem;
    }
}
