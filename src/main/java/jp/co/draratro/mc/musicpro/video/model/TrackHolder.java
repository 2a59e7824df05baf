package jp.co.draratro.mc.musicpro.video.model;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.Scene;
import video.display.AspectRatio;

/**
 * Class of holding items in multiple tracks.
 *
 * @param <M> main interval type like video
 * @param <S> overlay type like text/photo
 * @param <B> bgm type
 */
public class TrackHolder<M, S, B> extends Scene {

    protected AspectRatio mode;
    protected List<M> videoItems;
    protected List<S> overlayItems;
    protected List<B> bgmItems;

    /**
     * Constructor.
     *
     * @param project scene instance to copy values
     * @param mode    aspect ratio of the project
     */
    public TrackHolder(final Scene project,
                       final AspectRatio mode) {
        // Every value is read from the given scene once, here, so the scene must not be null.
        // Later changes to that scene are not seen by this holder.
        super(project.getSceneId(), project.getTitle(), project.getIndex(),
                project.getLength(), project.getVolume(), project.getPan(), project.getTempo(),
                project.getKey(), project.getSpeed(), project.getArtist(), project.getAlbum(),
                project.getRating(), project.isEnabled(), project.getGain(), project.isMuted(),
                project.getFadeIn(), project.getFadeOut(), project.getReverb(), project.getDelay(),
                project.isActive(), project.getStartFrame(), project.getEndFrame(),
                project.getLoopStart(), project.getLoopEnd(), project.getStretch(),
                project.getChannel(), project.getOutputBus(), project.getInputBus(),
                project.getRatio());
        this.mode = mode;

        // Each track starts empty. The setters below refill these same lists and never replace
        // them.
        this.videoItems = new ArrayList<>();
        this.overlayItems = new ArrayList<>();
        this.bgmItems = new ArrayList<>();
    }

    /**
     * Add bgm at the end.
     * @param item bgm interval
     */
    public void addBgm(final B item) {
        bgmItems.add(item);
    }

    /**
     * Insert Bgm interval.
     *
     * @param item  bgm interval
     * @param index position to insert
     *
     * @return true if added
     */
    public boolean insertBgm(final B item, final int index) {
        // An index equal to the size appends, and a larger one returns false. A negative index is
        // not checked here, so ArrayList.add throws IndexOutOfBoundsException for it.
        if (index > bgmItems.size()) {
            return false;
        }
        bgmItems.add(index, item);
        return true;
    }

    /**
     * Add video interval at the end.
     * @param item video interval
     */
    public void addVideo(final M item) {
        videoItems.add(item);
    }

    /**
     * Insert video interval.
     *
     * @param item  video interval
     * @param index position to insert
     *
     * @return true if added
     */
    public boolean insertVideo(final M item, final int index) {
        if (index > videoItems.size()) {
            return false;
        }
        videoItems.add(index, item);
        return true;
    }

    /**
     * Add overlay at the end.
     * @param item overlay interval
     */
    public void addOverlay(final S item) {
        overlayItems.add(item);
    }

    /**
     * Insert overlay interval.
     *
     * @param item  overlay interval
     * @param index position to insert
     *
     * @return true if added
     */
    public boolean insertOverlay(final S item, final int index) {
        if (index > overlayItems.size()) {
            return false;
        }
        overlayItems.add(index, item);
        return true;
    }

    /**
     * Getter bgm items.
     * @return bgm intervals
     */
    public List<B> getBgmItems() {
        // Returns a copy, so changes by the caller do not reach the bgm track.
        return new ArrayList<>(bgmItems);
    }

    /**
     * Getter target aspect ratio.
     * @return aspect ratio
     */
    public AspectRatio getMode() {
        return mode;
    }

    /**
     * Getter video interval items.
     *
     * @return video intervals
     */
    public List<M> getVideoItems() {
        // Returns the live list, so changes by the caller edit the video track directly. Clip
        // providers read the track through this.
        return videoItems;
    }

    /**
     * Setter bgm contents.
     *
     * @param items bgm items
     */
    public void setBgmItems(final List<B> items) {
        // The list is cleared before copying, so items must be non-null and must not be this
        // holder's own list.
        this.bgmItems.clear();
        this.bgmItems.addAll(items);
    }

    /**
     * Set video items.
     *
     * @param items new video items
     */
    public void setVideoItems(final List<M> items) {
        // Passing the list from getVideoItems empties the track, since it is cleared before addAll
        // reads it.
        this.videoItems.clear();
        this.videoItems.addAll(items);
    }

    /**
     * Set target aspect ratio.
     *
     * @param mode aspect ratio
     */
    public void setMode(final AspectRatio mode) {
        this.mode = mode;
    }

    /**
     * Getter overlay items.
     *
     * @return overlay items list
     */
    public List<S> getOverlayItems() {
        // Returns the live list, the same as getVideoItems.
        return overlayItems;
    }
}
