package jp.co.draratro.mc.musicpro.video.subtitles;

/**
 * Interface that serializes or deserializes subtitle render info to/from text.
 *
 * @param <TRenderInfo> The render info type.
 */
public interface RenderInfoConverter<TRenderInfo> {
    /**
     * Converts the provided render info into a string.
     * @param renderInfo The render info to serialize.
     * @return Render info serialized to a string.
     */
    String toText(final TRenderInfo renderInfo);

    /**
     * Converts the provided string into render info.
     * @param text Render info serialized to a string.
     * @return Deserialized representation of the string.
     */
    TRenderInfo fromText(final String text);
}
