package jp.co.draratro.mc.musicpro.base;

/**
 * Callback interface for actions.
 */
public interface ActionCallback {
    /**
     * BaseViewModel implements this with an empty run().
     */
    void run();
}
