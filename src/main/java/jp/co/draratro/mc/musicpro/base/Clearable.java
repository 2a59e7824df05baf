package jp.co.draratro.mc.musicpro.base;

/**
 * Interface for objects that can be cleared/reset.
 */
public interface Clearable {
    /**
     * BaseDataSource implements this as a no-op.
     */
    void clear();
}
