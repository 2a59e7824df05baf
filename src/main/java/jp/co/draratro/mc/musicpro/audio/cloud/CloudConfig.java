package jp.co.draratro.mc.musicpro.audio.cloud;

/**
 * Process-wide flags of the cloud conversion, shared by the service, its manager, the S3
 * controller and the edit screen.
 */
public final class CloudConfig {

    /** Set while a cloud operation keeps the high-quality button from starting another. */
    public static volatile boolean busy = false;
    /** Set when the user asks to cancel, cleared once the cancel request has been answered. */
    public static volatile boolean cancelRequested = false;
    /** Set while a cancel is being carried out. */
    public static volatile boolean cancelling = false;
    /** Turns off progress reports and watchdog alarms of the service. */
    public static volatile boolean disabled = false;
    /** Set while the conversion watchdog runs. */
    public static volatile boolean highQualityRunning = false;
    /** Turns off the automatic restart of failed uploads. */
    public static volatile boolean isEnabled = false;
    /** Set when a running conversion can take another request from the edit screen. */
    public static volatile boolean ready = false;
    /** Set when the edit screen asks the conversion page to stop. */
    public static volatile boolean stopRequested = false;

    private CloudConfig() {
    }
}
