package jp.co.draratro.mc.musicpro;

/**
 * Build constants the code reads. The packed key tables are hidden values of the product's
 * build: they stay empty here, so the checks that use them keep failing.
 */
public final class BuildConfig {
    public static final int[] packedTableJ = {};
    public static final int[] packedTableK = {};
    public static final int[] packedTableL = {};
    public static final int[] packedTableM = {};
    public static final int[] packedTableN = {};

    private BuildConfig() {
    }
}
