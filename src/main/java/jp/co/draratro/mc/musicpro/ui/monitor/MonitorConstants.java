/*
 * Integer codes for the monitor on (1) and off (0) states.
 */
package jp.co.draratro.mc.musicpro.ui.monitor;

public class MonitorConstants {
    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 0;
}
