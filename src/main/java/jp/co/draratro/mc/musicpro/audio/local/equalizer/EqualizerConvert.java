package jp.co.draratro.mc.musicpro.audio.local.equalizer;

import java.nio.ByteBuffer;

/**
 * This class has some methods that defined for equalizer JNI process.
**/
public class EqualizerConvert {

    static {
        // Runs once when the class is initialized, so the native methods are bound before any
        // call. A missing library makes class initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("Equalizer");
    }

    /**
     * This method makes Singleton pattern for this class.<br>
     * このクラスをSingleton設計で作るためのメソッド.
     *
    **/
    public static EqualizerConvert getInstance() {
        // Delegates to the holder, so the instance is created only on the first call and every
        // caller shares it.
        return InstanceHolder.getInstance();
    }

    /**
     * This class use for Singleton pattern of EqualizerConvert class.<br>
     * シングルトンパターンを実現するためのクラス.
    **/
    private static class InstanceHolder {

        /**
         * The JVM initializes this holder once, on first access, so the instance is created
         * exactly once without explicit locking.
         */
        private static final EqualizerConvert INSTANCE = new EqualizerConvert();

        static EqualizerConvert getInstance() {
            return InstanceHolder.INSTANCE;
        }

    }
    /***
     * This method is used to updateParams for equalizer.<br>
     * EQのparameter用のメソッド.
     *
     * @param  aHandle specifies the instance.<br>インスタンス指定.
     * @param  aTypeID EQ type ID.<br>EQのタイプID.
     *<p>
     * This method is used to set the parameter.<br>
     * EQのパラーメーターをLibに設定するメソッド.
     *
     * @return result of the native call.<br>ネイティブ処理の戻り値.
     */
    public native int equalizerUpdateParams(int aHandle, int aTypeID);
    /**
     * This method clear buffer of equalizer.
     *
     * @param aHandle specifies the instance.<br>インスタンス指定.<br>
     * This method clear all the data in the buffer of equalizer<br>
     * EQのバッファの中のデータを全部消去
     */
    public native void clearEqualizerBuffer(int aHandle);
    /**
     * This method is used to processes the overall output of equalizer.
     *
     * @param aHandle specifies the instance.<br>インスタンス指定.
     * @param aInfoList the input data<br>入力用バッファ.
     * @param aOutputData the output data<br>出力用バッファ.
     * @return result of the native call.<br>ネイティブ処理の戻り値.
     * <p>
     * Equalizerの処理メソッド
     * <p>
     */
    public native int equalizerProcess(int aHandle,ByteBuffer aInfoList, ByteBuffer aOutputData);
    /**
     * This method is used to initialize EQ Effect.<br>
     * EQのEffectを初期化するメソッド.
     *
     * @return return value of effectInit.<br>effectInitの帰り値.
     */
    public native int effectInit();

    /**
     * This method is used to deinitialize EQ Effect.<br>
     * EQのEffectを解除するメソッド.
     *
     * @param aHandle specifies the instance.<br>インスタンス指定.
     * @return return value of effectDeinit.<br>effectDeinitの帰り値.
     */
    public native int effectDeinit(int aHandle);
}
