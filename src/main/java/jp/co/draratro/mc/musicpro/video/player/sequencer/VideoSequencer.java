/*
 * Drives video playback by delegating to a VideoSequencer2 composer that draws through a
 * RendererManager. The constructor calls initialize, which builds both, so a subclass that
 * overrides initialize decides whether they exist. prepareSegments stores the time range the
 * composer returns; getStartTimeUs and getEndTimeUs read that range, so prepareSegments must run
 * first. Readiness comes back through sourceListener. stop finishes the renderer, clears playing
 * and clears the composer inputs.
 */
package jp.co.draratro.mc.musicpro.video.player.sequencer;

import android.util.Pair;
import android.view.Surface;

import java.util.List;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.effect.EffectRecord;
import jp.co.draratro.mc.musicpro.video.effect.NamedInputSource;
import jp.co.draratro.mc.musicpro.video.player.core.PlayerCore;
import jp.co.draratro.mc.musicpro.video.player.core.renderer.RendererManager;
import jp.co.draratro.mc.musicpro.video.player.inputsource.InputSourceListener;
import jp.co.draratro.mc.musicpro.video.player.inputsource.VideoSource;

public class VideoSequencer extends Sequencer {

    private static final String tag = "VideoSequencer";
    protected VideoSequencer2 composer;
    protected RendererManager renderer;
    private boolean playing;
    /**
     * Null until prepareSegments runs.
     */
    private Pair<Long, Long> range;

    /**
     * The first ready source forces a draw and sends onReady once. Later ready events request a
     * normal draw. stop clears playing, so the next ready event reports again.
     */
    private final InputSourceListener sourceListener = new InputSourceListener() {
        @Override
        public void onStateChanged(int state) {
            notifyProgress(state);
        }

        @Override
        public void onEvent(VideoSource source) {
            synchronized (VideoSequencer.this) {
                // Events for sources that the composer does not report as ready are ignored.
                if (composer.isSourceReady(source)) {
                    if (!playing) {
                        playing = true;
                        renderer.requestDraw(0, true);
                        notifyReady();
                    }else {
                        renderer.requestDraw(0, false);
                    }
                }
            }
        }
    };

    /**
     * initialize runs from the constructor, before any subclass fields are set.
     */
    public VideoSequencer(Surface surface, int width, int height, int rotation) {
        initialize(surface, width, height, rotation);
    }

    @Override
    public long getEndTimeUs() {
        return range.second;
    }

    @Override
    public long getStartTimeUs() {
        return range.first;
    }

    @Override
    public boolean isActive() {
        return playing;
    }

    @Override
    public void seek(long startTimeUs) {
        LogUtils.debugWithTag(tag, "startTimeUs:" + startTimeUs);

        composer.seek(startTimeUs);
    }

    @Override
    public void stop() {
        LogUtils.debugWithTag(tag, "stop()");

        renderer.finish();
        playing = false;
        composer.clearInputs();
    }

    public void addEffect(EffectRecord<NamedInputSource> namedInputSourceEffectRecord) {
        composer.applySubtitleEffect(namedInputSourceEffectRecord);
    }

    public void addPlayerListener(PlayerCore.PlayerListener listener) {
        composer.setListener(listener);
    }

    public void addVideoSegment(VideoSegment videoSegment, long renderTimeUs) {
        composer.addInput(videoSegment, renderTimeUs);
    }

    /**
     * The renderer is initialized with the surface and told that the surface exists before the
     * composer is built on top of it.
     */
    protected void initialize(Surface surface, int width, int height, int rotation) {
        LogUtils.debugWithTag(tag, "surface:"+surface+", width:"+width+", height:"+height+", orientation:"+rotation);
        renderer = new RendererManager();
        renderer.initialize(surface);
        renderer.onSurfaceCreated();
        composer = new VideoSequencer2(renderer, sourceListener, false, width, height, rotation);
    }

    public void start() {
        // The same forced draw request that the first ready event makes.
        renderer.requestDraw(0, true);
    }

    public void prepareSegments(List<VideoSegment> segments) {
        range = composer.addInputs(segments);
    }

    public void addSegments(List<VideoSegment> segments) {
        composer.addSubtitleInputs(segments);
    }

    public void setSize(final int width, final int height) {
        renderer.setSurfaceSize(width, height);
    }

    public interface Callback {
        void onFinished();
    }

    public void renderAt(long timeUs) {
       // Moves the composer to timeUs through seekWithoutPreparing rather than seek.
       composer.seekWithoutPreparing(timeUs);
    }
}
