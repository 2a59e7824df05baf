package threadsafety;

/**
 * Levels used by ThreadSafety, from unconditionally immutable down to UNSAFE, its default.
 */
public enum ThreadSafetyLevel {
    /**
     * Immutable class are thread safe without any conditions.
     */

    IMMUTABLE,
    /**
     * Class is immutable and thread safe under conditions.
     */
    IMMUTABLE_CONDITIONAL,
    /**
     * Class is thread safe without any conditions.
     */
    SAFE,
    /**
     * Class is thread safe when using conditions.
     */
    SAFE_CONDITIONAL,
    /**
     * Class is not thread-safe.
     */
    UNSAFE;
}
