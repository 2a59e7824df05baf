package jp.co.draratro.mc.musicpro.audio.cloud;

/**
 * Whether the running conversion has been cancelled; the progress loops of
 * CloudConvertController stop while it is set.
 */
public final class ConversionStatus {

    public static volatile boolean cancelled = false;

    private ConversionStatus() {
    }
}
