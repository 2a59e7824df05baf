package jp.co.draratro.mc.musicpro.audio.local.equalizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * This class has some management methods.<br>
 * マルチチャンネルでEQの処理を捌くスロット管理クラス.
**/
public final class EqualizerManager {

    /**
     * This field holds the `EqualizerSlot` objects.<br>
     * `EqualizerSlot`オブジェクトを保持する変数.
     **/
    private List<EqualizerSlot> slots;

    /**
     * This field is used for EQ channel usages.<br>
     * スロットを用意する使用局面のリスト.
     **/
    private List<EqualizerUsage> usages;

    /**
     * This constructor use at this class's InstanceHolder class.<br>
     * インスタンスを生成する際に呼び出されるコンストラクタ.
    **/
    private EqualizerManager() {
        this.slots = new ArrayList<>();
        this.usages = new ArrayList<>();
        this.usages.add(EqualizerUsage.PLAYER);
        // Slot order follows this list: all PLAYER slots precede all EXPORT slots.
        this.usages.add(EqualizerUsage.EXPORT);
    }

    /**
     * This method returns the instance of this class.<br>
     * このクラスのインスタンスを返すメソッド.
     *
     * @return singleton instance.<br>Singletonインスタンス.
    **/
    public static EqualizerManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * This class holds the instance for Singleton pattern.<br>
     * Singletonパターンを実現するインスタンスホルダークラス.
    **/
    private static class InstanceHolder {

        private static final EqualizerManager INSTANCE = new EqualizerManager();

        static EqualizerManager getInstance() {
            return InstanceHolder.INSTANCE;
        }

    }

    /**
     * This method clear buffer of equalizer.
     *
     * @param aUsage the usage whose buffers are cleared.<br>バッファをクリアする使用局面.<br>
     * <p>
     * Equalizerのバッファ消去
     * <p>
     */
    public void clearBuffers(EqualizerUsage aUsage) {

        for(EqualizerSlot item : this.slots){

            if (item.getUsage() != aUsage){
                // 用途が異なる場合は、直ぐ次のインデックスに寄る.
                continue;
            }

            int handle = item.getHandle();
            // -1 is the value of a failed effectInit, so such a slot has no native buffer to
            // clear. The channel is not checked, so unassigned slots are cleared too.
            if (handle == -1){
                continue;
            }
            EqualizerConvert.getInstance().clearEqualizerBuffer(handle);

        }

    }

    /**
     * This method resets the all channel of slot.<br>
     * 管理配列内のEqualizerのチャンネルがアサインされていたら関係を切るメソッド.
     *
     * @param aUsage the usage whose channels are reset.<br>チャンネルをリセットする使用局面.
     */

    public void resetChannels(EqualizerUsage aUsage){

        // There are no reserved slots here, so every slot of the usage becomes free.
        for(EqualizerSlot item : this.slots) {

            if (item.getUsage() != aUsage){
                // 使用用途が違えば、次のチェックに寄る.
                continue;
            }

            // 未割り当てにする.
            item.setChannel(-1);

        }
    }

    /**
     * This method release the instance of slot.<br>
     * あとのインスタンス解放処理.
     */
    public void release(){

        // Deinitializes the native instance of every slot, whatever its usage or channel, before
        // the list is emptied.
        for(EqualizerSlot item : this.slots){

            final int handle = item.getHandle();

            if (handle == -1){
                // 本来ならあり得ないが、ハンドルが未割り当ての場合は、次のインデックスに寄る.
                continue;
            }

            // Effect Deinit
            EqualizerConvert.getInstance().effectDeinit(handle);

        }

        this.slots.clear();

    }

    /**
     * This method initialize the instance of slot.<br>
     * スロットのインスタンスを初期化するメソッド.
     * <p>
     * まず使用局面分ループしていく.
     */
    public void initialize(){
        // Appends without clearing, so a second call before release() adds another 20 slots and
        // native instances. There is no reserved slot here: 2 usages × 10 = 20 slots.
        for(EqualizerUsage usage : this.usages){
            //Slotsに10チャンネル分追加.
            for (int i = 0; i < 10; i++) {
                final int equalizerHandle = EqualizerConvert.getInstance().effectInit();
                // Initの結果がエラーの場合は、ログに警戒を表示する.
                if (equalizerHandle == -1) {
                    LogUtils.error("equalizerInit() can not get instance");
                }
                // A failed init still adds the slot with handle -1, which the handle checks in
                // clear, process and release skip.
                final EqualizerSlot equalizerSlot = new EqualizerSlot();
                equalizerSlot.setHandle(equalizerHandle);
                equalizerSlot.setUsage(usage);
                equalizerSlot.setChannel(-1);
                this.slots.add(equalizerSlot);
            }
        }
    }

    /**
     * This method is used to toggle the channel.<br>
     * チャンネル用のEQのスロットのON/OFFをするメソッド.
     *
     * @param aUsage the target usage.<br>該当する使用局面指定.
     * @param aChannelId the target channel.<br>該当するインデックスのチャンネルID.
     * @param aFlag is going to handled by this method.<br>Flag of on/off.
     */
    public void toggleChannel(EqualizerUsage aUsage, int aChannelId, boolean aFlag){

        // 見つかったか否か.
        boolean isChanelFound = false;
        // 全ての探索ループ.
        for(EqualizerSlot item : this.slots){

            // The loop does not stop at the first match. With OFF, every slot of this usage that
            // holds the channel is freed.
            EqualizerUsage usage = item.getUsage();
            if (usage != aUsage){
                // 使用局面が該当しない場合は、次のループに寄る.
                continue;
            }

            int channelId = item.getChannel();
            if (aChannelId != channelId){
                // チャンネルIDが該当しない場合は、次のループに寄る.
                continue;
            }

            if (!aFlag) {
                // OFFの場合は未割り当としマークする.
                item.setChannel(-1);
            }

            // チャンネルID を一発発見した.
            isChanelFound = true;

        }

        if (! aFlag){
            // OFF なので、次のループ前に処理終了.
            return;
        }

        if (isChanelFound){
            // ONだったがすでに本配列に予約済みの場合はそのまま処理終了.
            return;
        }
        // slots配列からループで未割り当てで、使用状態も該当するスロットを発掘して登録する.
        for(EqualizerSlot item : this.slots){

            EqualizerUsage usage = item.getUsage();
            if (usage != aUsage){
                // 使用局面が該当しない場合は、次のループに寄る.
                continue;
            }

            int channelId = item.getChannel();
            if (channelId != -1){
                // 未割り当て以外は登録済みなので次のループに寄る.
                continue;
            }

            // The first free slot in list order wins. Once all 10 slots of the usage hold
            // channels, turning on another channel assigns nothing and reports nothing.
            item.setChannel(aChannelId);
            break;

        }

    }

    /**
     * This method update the parameter.<br>
     * Equalizerエフェクトのパラーメーター更新するメソッド.
     *
     * @param aChannelId the target channel.<br>該当するインデックスのチャンネルID.
     * @param aTypeId EQ Type Id.<br>EQのタイプID.
     */
    public void updateParams(int aChannelId,int aTypeId) {

        // Matches on channel only, not usage, so a channel ID assigned under both usages is
        // updated in both.
        for(EqualizerSlot item : this.slots){

            int handle = item.getHandle();
            if (handle == -1){
                // ハンドルが割り当て済みで無い場合は処理しない.
                continue;
            }
            if (item.getChannel() != aChannelId){
                // チャンネル指定されたチャンネルIDと異なれば、次のループに寄る.
                continue;
            }

            // アップデート.
            EqualizerConvert.getInstance().equalizerUpdateParams(handle,aTypeId);

        }

    }

    /**
     * This method processes the specified export channel.<br>
     * Equalizerエフェクトのイコライザー処理をするメソッド.
     * @param aChannelId entered value of channel number.<br>入力されたチャンネル番号.
     * @param aIinput the input value for process the channel.<br>入力用データ.
     * @param aOutput the output value for process the channel.<br>出力用データ.
     */
    public void processExport(int aChannelId,final ByteBuffer aIinput, final ByteBuffer aOutput){

        // Each matching slot runs the same input into the same output, in list order.
        for(EqualizerSlot item : this.slots){

            if (item.getUsage() != EqualizerUsage.EXPORT){
                // エキスポート用以外は次のループに寄る.
                continue;
            }

            // チャンネルが指定チャンネルと異なる場合も次のループに寄る.
            if (item.getChannel() != aChannelId){
                continue;
            }

            int handle = item.getHandle();
            if (handle == -1){
                // ハンドルが割り当て済みで無い場合は処理しない.
                continue;
            }

            EqualizerConvert.getInstance().equalizerProcess(handle,aIinput, aOutput);

        }

    }

    /**
     * This method make list of channels.<br>
     * プレイヤー用に割り当てられたチャンネルのリストを作成するメソッド.
     *
     * @return returns the assigned player channel IDs.<br>割り当て済みのチャンネルIDのリスト.
     */

    public List<Integer> collectChannels(){

        // Besides building the list, this frees later PLAYER slots that repeat a channel already
        // seen, so only the first stays assigned. Example: slots holding 2, 7, 2 return [2, 7],
        // and the third slot becomes -1.
        final List<Integer> channels = new ArrayList<>();

        for(EqualizerSlot item : this.slots){

            int channel = item.getChannel();

            if (item.getUsage() != EqualizerUsage.PLAYER){
                // 再生以外は無視.
                continue;
            }

            if (channel == -1){
                continue;
            }

            if (channels.contains(channel)){
                // 存在する場合は、未割り当てにする.
                item.setChannel(-1);
                continue;
            }
            // なければ登録する.
            channels.add(channel);

        }

        return channels;

    }
    /**
     * This method processes the specified player channel.<br>
     * Equalizerエフェクトのイコライザー処理をするメソッド.
     *
     * @param aChannelId entered value of channel number.<br>入力されたチャンネル番号.
     * @param aIinput the input value for process the channel.<br>入力用データ.
     * @param aOutput the output value for process the channel.<br>出力用データ.
     */
    public void processPlayer(int aChannelId, final ByteBuffer aIinput, final ByteBuffer aOutput) {

        // Same matching as processExport, restricted to PLAYER slots.
        for (EqualizerSlot item : this.slots) {

            // 用途がプレイヤーか否か.
            if (item.getUsage() != EqualizerUsage.PLAYER){
                continue;
            }

            // チャンネルIDが指定されたものと異なれば、次のループに寄る.
            if (item.getChannel() != aChannelId){
                continue;
            }

            // ここまでの条件をクリアしていたら該当する後処理を発動する.
            int handle = item.getHandle();
            if (handle == -1){
                // 本来ありえないが、ハンドルが割り当て済みで無い場合は処理しない.
                continue;
            }

            EqualizerConvert.getInstance().equalizerProcess(handle,aIinput, aOutput);

        }

    }

}
