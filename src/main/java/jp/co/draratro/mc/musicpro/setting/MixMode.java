/*
 * Names two modes, STEM and MIX, that carry no fields of their own.
 */
package jp.co.draratro.mc.musicpro.setting;

public enum MixMode {
    STEM, MIX
}
