package jp.co.draratro.mc.musicpro.audio.local.equalizer;

/**
 * This enum is used to specify the target of EQ process.<br>
 * EQの処理を紐付けるチャンネルを判断するためのenum.
**/
public enum EqualizerUsage {
    /**
     * Used for declaratory of player.<br>
     * プレイヤーにおける使用を明示する為の変数.
     */
    PLAYER,
    /**
     * Used for declaratory of export.<br>
     * エキスポートにおける使用を明示する為の変数.
     */
    EXPORT
}
