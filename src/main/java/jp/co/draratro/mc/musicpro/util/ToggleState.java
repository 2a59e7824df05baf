/*
 * Pairs two volatile flags with the abstract canRun and run hooks. markPending sets pending only
 * while enabled. A pending flag stays set until clearPending, even if enabled is turned off
 * afterwards.
 */
package jp.co.draratro.mc.musicpro.util;

public abstract class ToggleState {
    private volatile boolean enabled = false;
    private volatile boolean pending = false;

    /**
     * Examination start timing
     */
    public abstract boolean canRun();
    public final void markPending(){
        if(!enabled) return;
        pending= true;
    }
    public final boolean isPending() {
        return pending;
    }
    public final boolean isEnabled() {
        return enabled;
    }
    public final void clearPending() {
        pending=false;
    }
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Called when it should be executed
     */
    public abstract void run();
}
