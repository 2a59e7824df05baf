/*
 * Names the kinds of records that a project transfer carries.
 */
package jp.co.draratro.mc.musicpro.transfer;

public enum TransferEntityType {
    PROJECT,
    TRACK ,
    REGION,
    TAKE,
    TAKEEFFECTAREA,
    METRONOME,
    INTERVALS,
    EFFECTS,
    SUBTITLES,
    EXPORTPARAMETER
}
