package jp.co.draratro.mc.musicpro.base;

/**
 * Interface for Fragment initialization.
 * Use this to initialize views and setup observer and listener.
 */
public interface FragmentInitializer {

    /**
     * BaseDataBindingFragment calls these in the order setupViews, setupObservers, setupListeners.
     */
    void setupViews();

    void setupObservers();

    void setupListeners();
}
