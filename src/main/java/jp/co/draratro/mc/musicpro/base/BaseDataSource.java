package jp.co.draratro.mc.musicpro.base;

/**
 * Base data source class with default clear implementation.
 */
public abstract class BaseDataSource implements Clearable {
    /**
     * Subclasses with state to release override this.
     */
    @Override
    public void clear() {
        // no-op
    }
}
