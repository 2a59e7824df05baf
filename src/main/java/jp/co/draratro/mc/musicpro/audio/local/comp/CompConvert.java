package jp.co.draratro.mc.musicpro.audio.local.comp;

import java.nio.ByteBuffer;

/**
 * This class has some methods that defined for comp JNI process.<br>
 * マルチチャンネルで処理するJNI用のメソッドを集めたクラス.
**/
public class CompConvert {

    static {
        // Runs once when the class is initialized, so the native library is loaded before any
        // native method below can be called. If the library cannot be found, class initialization
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("Comp");
    }

    /**
     * This method makes Singleton pattern for this class.<br>
     * このクラスをSingleton設計で作るためのメソッド.
    **/
    public static CompConvert getInstance() {
        // Delegates to the holder, so the instance is created only on the first call and every
        // caller shares it.
        return InstanceHolder.getInstance();
    }

    /**
     * This class use for Singleton pattern of CompConvert class.<br>
     * シングルトンパターンを実現するためのクラス.
    **/
    private static class InstanceHolder {

        /**
         * The JVM initializes this holder class once, on first access, so the single instance is
         * created without explicit locking.
         */
        private static final CompConvert INSTANCE = new CompConvert();

        static CompConvert getInstance() {
            return InstanceHolder.INSTANCE;
        }

    }

    /**
     * This method is used to update the parameters of the comp instance.<br>
     * コンプレッサのパラメーターをlibに設定するためのメソッド.
     *
     * @param aHandle specifies the instance.<br>インスタンス指定.
     * @param aChannelId specifies the parameter type.<br>パラメーターの種類.
     * @param value1 specifies the value of parameter.<br>パラメータの値.
     * @param value2 specifies the value of parameter.<br>パラメータの値.
     * @return result of the native call.<br>ネイティブ処理の戻り値.
     */
    public native int compUpdateParams(int aHandle, int aChannelId, float value1, float value2);

    /**
     * Erases the output of complete data.<br>
     * データの出力バッファを完全にクリアするメソッド
     *
     * @param aHandle specifies the instance.<br>インスタンス指定.
     */
    public native void clearCompBuffer(int aHandle);

    /**
     * Processes the comp output.<br>
     * Compの処理メソッド.
     *
     * @param aHandle specifies the instance.<br>インスタンス指定.
     * @param aInput the input data<br>入力用バッファ.
     * @param aOutput the output data<br>出力用バッファ.
     */
    public native int compProcess(final int aHandle, final ByteBuffer aInput, final ByteBuffer aOutput);

    /**
     * This method is used to initialize comp Effect.<br>
     * COMPのインスタンスを用意するメソッド.
     *
     * @return return value of effectInit.<br>effectInitの帰り値.
     */
    public native int effectInit();

    /**
     * This method is used to deinitialize comp Effect.<br>
     * COMPのインスタンスを消去するメソッド.
     *
     * @param aHandle specifies the instance.<br>インスタンス指定.
     * @return return value of effectDeinit.<br>effectDeinitの帰り値.
     */
    public native int effectDeinit(int aHandle);

}
