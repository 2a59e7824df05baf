package playback;

/**
 * Playback state shared between the project play item, the pitch effect and the player thread:
 * the pitch latency in frames, the pitch start offset, whether pitch runs and a vocal track is
 * present, and the player's frame counters.
 */
public final class AudioFlags {
    public static int latency;
    public static int offsetStart;
    public static boolean pitchEnabled;
    public static boolean vocalPresent;
    public static boolean started;
    public static int framePlayedCount;
    public static long frameTimestamp;

    private AudioFlags() {
    }
}
