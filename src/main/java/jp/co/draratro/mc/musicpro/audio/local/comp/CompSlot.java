package jp.co.draratro.mc.musicpro.audio.local.comp;

/**
 * This class is used to store and get information of COMP target slot.<br>
 * COMPのインスタンスにある情報を格納するためのクラス
**/
public class CompSlot {

    /**
     * This constant is used to set information of comp slot.<br>
     * チャンネルが未割り当てと言う情報をセットするためのフィールド.
    **/
    public final static int UNASSIGNED = -1;
    /**
     * This constant is used to set information of comp slot.<br>
     * チャンネルが予約領域と言う情報をセットするためのフィールド.
     **/
    public final static int RESERVED = -2;

    /**
     * This field is used for relate instance to the process.<br>
     * インスタンスを処理に紐づける為のフィールド.
     **/
    private int handle;
    /**
     * This field is used for assign information of used or not.<br>
     * インスタンスが使用中か否か判断する為のフィールド.
     **/
    private CompUsage usage;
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
        // A handle equal to UNASSIGNED marks a native instance that failed to initialize.
        // CompManager skips such slots when clearing, processing and releasing.
        return handle;
    }

    /**
     * This method get the used information of instance.<br>
     * インスタンスから使用用途を取得するメソッド.
     *
     * @return returns the used information.<br>セットされた使用用途.
    **/
    public CompUsage getUsage() {
        return usage;
    }

    /**
     * This method get the channel information from instance.<br>
     * インスタンスから使用されているチャンネルを取得するメソッド.
     *
     * @return returns the channel ID that the instance used.<br>セットされたチャンネルのID.
    **/
    public int getChannel() {
        // Holds a channel ID, UNASSIGNED when the slot is free, or RESERVED for a slot that
        // toggleChannel never hands out.
        return channel;
    }

    /**
     * This method sets the handle of instance.<br>
     * インスタンスにハンドルをセットするメソッド.
     *
     * @param aHandle the value need to set.<br>セットするハンドルの値.
    **/
    public void setHandle(final int aHandle) {
        // Until set, handle and channel keep the int default 0, which would match channel 0 in
        // lookups. CompManager sets all three fields before it adds a slot to its list.
        this.handle = aHandle;
    }

    /**
     * This method sets the used information to instance.<br>
     * インスタンスに何に使用されるか設定するメソッド.
     *
     * @param aUsage sets the variable to instance<br>セットする使用局面指定の変数.
    **/
    public void setUsage(final CompUsage aUsage) {
        this.usage = aUsage;
    }

    /**
     * This method sets the channel ID to instance.<br>
     * インスタンスにチャンネルIDを設定するメソッド.
     *
     * @param aChannelId the value need to sets to instance.<br>セットするチャンネルID.
    **/
    public void setChannel(final int aChannelId) {
        // UNASSIGNED is also used as the failed-handle value, so the same -1 test serves both
        // fields.
        this.channel = aChannelId;
    }

}
