/*
 * Base for input clips that pairs an origin tag with media metadata and forwards width, height,
 * rotation and taken date to that metadata. Subclasses supply getFrame. The metadata field is
 * protected and not final, so subclasses may replace it, while the source tag is fixed once set.
 */
package jp.co.draratro.mc.musicpro.video.input;

import androidx.annotation.NonNull;

import jp.co.draratro.mc.musicpro.video.model.Metadata;

public abstract class InputContent<Meta extends Metadata> implements FrameProvider{
    protected Meta metadata;
    protected final ContentSource source;

    /**
     * The constructor is package-private, so direct subclasses must live in this package. A null
     * metadata makes every getter throw.
     */
    InputContent(ContentSource source, Meta metadata) {
        this.source = source;
        this.metadata = metadata;
    }

    public int getWidth() {
        return metadata.getWidth();
    }

    public int getHeight() {
        return metadata.getHeight();
    }

    public int getRotation() {
        return metadata.getRotation();
    }

    public long getTakenDate() {
        return metadata.getDateTaken();
    }

    @NonNull
    @Override
    public String toString() {
        return "Content{" +
                "contentSource=" + source +
                ", Metadata=" + metadata +
                '}';
    }
}
