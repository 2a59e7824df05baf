package jp.co.draratro.mc.musicpro.audio.local.equalizer;

/**
 * This class is used to store and get information of EQ target slot.<br>
 * EQのインスタンスにある情報を格納するためのクラス
**/
public class EqualizerSlot {

    /**
     * This field is used for relate instance to the process.<br>
     * インスタンスを処理に紐づける為のフィールド.
     **/
    private int handle;
    /**
     * This field is used for assign information of used or not.<br>
     * インスタンスが使用中か否か判断する為のフィールド.
     **/
    private EqualizerUsage usage;
    /**
     * This field is used for assign information of channel that used.<br>
     * インスタンスがどこのチャンネルに使用されているか判断する為のフィールド.
     **/
    private int channel;

    /**
     * This method get the handle of instance.<br>
     * インスタンスからハンドルを取得するメソッド.
     *
     * @return returns the handle.<br>セットされたハンドル.
    **/
    public int getHandle() {
        // A handle of -1 marks a native instance that failed to initialize. EqualizerManager skips
        // such slots when clearing, processing and releasing.
        return this.handle;
    }

    /**
     * This method get the used information of instance.<br>
     * インスタンスから使用用途を取得するメソッド.
     *
     * @return returns the used information.<br>セットされた使用用途.
     **/
    public EqualizerUsage getUsage() {
        return this.usage;
    }

    /**
     * This method get the channel information from instance.<br>
     * インスタンスから使用されているチャンネルを取得するメソッド.
     *
     * @return returns the channel ID that the instance used.<br>セットされたチャンネルのID.
    **/
    public int getChannel() {
        // -1 means no channel is assigned. Unlike CompSlot, there is no reserved marker.
        return this.channel;
    }

    /**
     * This method sets the handle of instance.<br>
     * インスタンスにハンドルをセットするメソッド.
     *
     * @param aHandle the value need to set.<br>セットするハンドルの値.
    **/
    public void setHandle(int aHandle) {
        // Until set, handle and channel keep the int default 0, which would match channel 0 in
        // lookups. EqualizerManager sets all three fields before adding a slot.
        this.handle = aHandle;
    }

    /**
     * This method sets the used information to instance.<br>
     * インスタンスに何に使用されるか設定するメソッド.
     *
     * @param aUsage sets the variable to instance<br>セットする使用局面指定の変数.
    **/
    public void setUsage(EqualizerUsage aUsage) {
        this.usage = aUsage;
    }

    /**
     * This method sets the channel ID to instance.<br>
     * インスタンスにチャンネルIDを設定するメソッド.
     *
     * @param aChannelId the value need to sets to instance.<br>セットするチャンネルID.
    **/
    public void setChannel(int aChannelId) {
        this.channel = aChannelId;
    }

}
