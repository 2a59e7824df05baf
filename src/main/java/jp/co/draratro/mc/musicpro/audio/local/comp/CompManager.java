package jp.co.draratro.mc.musicpro.audio.local.comp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * This class has some management methods.<br>
 * マルチチャンネルでCompの処理を捌くスロット管理クラス.
**/
public final class CompManager {

    /**
     * This field holds the `CompSlot` objects.<br>
     * `CompSlot`オブジェクトを保持する変数.
     **/
    private List<CompSlot> slots;
    /**
     * スロットを用意する使用局面のリスト.
     */
    private List<CompUsage> usages;

    /**
     * This constructor use at this class's InstanceHolder class.<br>
     * インスタンスを生成する際に呼び出されるコンストラクタ.
    **/
    private CompManager() {
        this.slots = new ArrayList<>();
        this.usages = new ArrayList<>();
        // The order of this list fixes the slot order: all PLAYER slots come before all EXPORT
        // slots.
        this.usages.add(CompUsage.PLAYER);
        this.usages.add(CompUsage.EXPORT);
    }

    /**
     * This method returns the instance of this class.<br>
     * このクラスのインスタンスを返すメソッド.
     *
     * @return singleton instance.<br>Singletonインスタンス.
    **/
    public static CompManager getInstance() {
        // All callers share one slot list through this single instance.
        return InstanceHolder.getInstance();
    }

    /**
     * This class holds the instance for Singleton pattern.<br>
     * Singletonパターンを実現するインスタンスホルダークラス.
    **/
    private static class InstanceHolder {

        private static final CompManager INSTANCE = new CompManager();

        static CompManager getInstance() {
            return InstanceHolder.INSTANCE;
        }

    }

    /**
     * This method clear buffer of comp.<br>
     * 管理しているCompの出力バッファを消去するメソッド.
     *
     * @param aUsage the usage whose buffers are cleared.<br>バッファをクリアする使用局面.
     */
    public void clearBuffers(final CompUsage aUsage) {

        for (CompSlot item : this.slots) {

            if (item.getUsage() != aUsage) {
                // 用途が異なる場合は、直ぐ次のインデックスに寄る.
                continue;
            }

            // The channel is not checked, so reserved and unassigned slots of this usage have
            // their buffers cleared too.
            int handle = item.getHandle();
            if (handle == CompSlot.UNASSIGNED) {
                // ハンドル未割り当ての場合は直ぐに次のインデックスに寄る.
                continue;
            }

            // Compのバッファを消去する.
            CompConvert.getInstance().clearCompBuffer(handle);

        }

    }

    /**
     * This method resets the all channel of slot.<br>
     * 管理配列内のCompのチャンネルがアサインされていたら関係を切るメソッド.
     *
     * @param aUsage the usage whose channels are reset.<br>チャンネルをリセットする使用局面.
     */
    public void resetChannels(final CompUsage aUsage) {
        for (CompSlot item : this.slots) {

            if (item.getUsage() != aUsage) {
                // 使用用途が違えば、次のチェックに寄る.
                continue;
            }

            // Reserved slots keep their marker, so a reset never turns them into free slots that
            // toggleChannel could assign.
            if (item.getChannel() == CompSlot.RESERVED) {
                // 予約スロットの場合は、次のチェックに寄る.
                continue;
            }

            // 未割り当てにする.
            item.setChannel(CompSlot.UNASSIGNED);

        }
    }

    /**
     * This method release the instance of slot.<br>
     * あとのインスタンス解放処理.
     */
    public void release() {

        // Every slot has its native instance deinitialized before the list is emptied, whatever
        // its usage or channel.
        for (CompSlot item : this.slots) {

            final int handle = item.getHandle();

            if (handle == CompSlot.UNASSIGNED) {
                // 本来ならあり得ないが、ハンドルが未割り当ての場合は、次のインデックスに寄る.
                continue;
            }

            // Effect Deinit
            CompConvert.getInstance().effectDeinit(handle);

        }

        // After this, every lookup finds nothing until initialize() is called again.
        this.slots.clear();

    }

    /**
     * This method initialize the instance of slot.<br>
     * 予約スロットと、プレイヤーとエクスポートの各スロットを用意するメソッド.
     * <p>
     * まず使用局面分ループしていく.
     * <p>
     * 通常用のスロットと、予約用のスロットを用意する.
     */
    public void initialize() {
        // Appends without clearing, so a second call before release() adds another full set of
        // slots and native instances. Each usage gets 10 ordinary slots plus 1 reserved slot: 2
        // usages × 11 = 22 slots.
        for (CompUsage usage : usages) {
            //Slotsに10チャンネル分追加.
            for (int i = 0; i < 10; i++) {
                final int compHandle = CompConvert.getInstance().effectInit();
                // Initの結果がエラーの場合は、ログに警戒を表示する.
                if (compHandle == CompSlot.UNASSIGNED) {
                    LogUtils.error("compInit() can not get instance");
                }
                // A failed init still adds the slot, and the reserved slot below is handled the
                // same way. Its handle of -1 equals UNASSIGNED, so the handle checks in clear,
                // process and release skip it.
                final CompSlot compSlot = new CompSlot();
                compSlot.setHandle(compHandle);
                compSlot.setUsage(usage);
                compSlot.setChannel(CompSlot.UNASSIGNED);
                this.slots.add(compSlot);
            }
            //予約済みスロット.
            final int compHandle = CompConvert.getInstance().effectInit();
            // Initの結果がエラーの場合は、ログに警戒を表示する.
            if (compHandle == CompSlot.UNASSIGNED) {
                LogUtils.error("compInit() can not get instance");
            }
            final CompSlot compSlot = new CompSlot();
            compSlot.setHandle(compHandle);
            compSlot.setUsage(usage);
            // RESERVED differs from UNASSIGNED, so toggleChannel never assigns this slot and
            // resetChannels leaves it as it is.
            compSlot.setChannel(CompSlot.RESERVED);
            this.slots.add(compSlot);
        }
    }


    /**
     * THis method is used to toggle the channel.<br>
     * チャンネル用のCompのスロットのON/OFFをするメソッド.
     *
     * @param aUsage the target usage.<br>該当する使用局面指定.
     * @param aChannelId the target channel.<br>該当するインデックスのチャンネルID.
     * @param aFlag is going to handled by this method.<br>Flag of on/off.
     */
    public void toggleChannel(final CompUsage aUsage, final int aChannelId, boolean aFlag) {
        // 見つかったか否か.
        boolean isChanelFound = false;
        // 全ての探索ループ.
        for (CompSlot item : this.slots) {

            // The loop does not stop at the first match. With OFF, every slot of this usage that
            // holds the channel is freed.
            CompUsage usage = item.getUsage();
            if (usage != aUsage) {
                // 使用局面が該当しない場合は、次のループに寄る.
                continue;
            }

            int channelId = item.getChannel();
            if (aChannelId != channelId) {
                // チャンネルIDが該当しない場合は、次のループに寄る.
                continue;
            }

            if (!aFlag) {
                // OFFの場合は未割り当としマークする.
                item.setChannel(CompSlot.UNASSIGNED);
            }

            // チャンネルID を一発発見した.
            isChanelFound = true;

        }

        if (!aFlag) {
            // OFF なので、次のループ前に処理終了.
            return;
        }

        if (isChanelFound) {
            // ONだったがすでに本配列に予約済みの場合はそのまま処理終了.
            return;
        }
        // slots配列からループで未割り当てで、使用状態も該当するスロットを発掘して登録する.
        for (CompSlot item : this.slots) {

            CompUsage usage = item.getUsage();
            if (usage != aUsage) {
                // 使用局面が該当しない場合は、次のループに寄る.
                continue;
            }

            int channelId = item.getChannel();
            if (channelId != CompSlot.UNASSIGNED) {
                // 未割り当て以外は登録済みなので次のループに寄る.
                continue;
            }

            // The first free slot in list order wins. Once all 10 ordinary slots of the usage hold
            // channels, turning on another channel assigns nothing and reports nothing.
            item.setChannel(aChannelId);
            break;

        }

    }

    /**
     * This method update the parameter.<br>
     * Compエフェクトのパラーメーター更新するメソッド.
     *
     * @param aChannelId the target channel.<br>該当するインデックスのチャンネルID.
     * @param aTypeId parameter type ID.<br>パラメーターのタイプID.
     * @param aGain parameter value.<br>パラメーターの値.
     * @param aFreq parameter value.<br>パラメーターの値.
     */
    public void updateParams(final int aChannelId, final int aTypeId, final float aGain, final float aFreq) {

        // Matches on channel only, not usage, so a channel ID assigned under both PLAYER and
        // EXPORT has both slots updated.
        for (CompSlot item : this.slots) {

            int handle = item.getHandle();
            if (item.getChannel() != aChannelId) {
                // チャンネル指定されたチャンネルIDと異なれば、次のループに寄る.
                continue;
            }

            if (handle == CompSlot.UNASSIGNED) {
                // ハンドルが割り当て済みで無い場合は処理しない.
                continue;
            }

            // アップデート.
            CompConvert.getInstance().compUpdateParams(handle, aTypeId, aGain, aFreq);

        }

    }

    /**
     * This method processes the specified export channel.<br>
     * Compエフェクトの処理をするメソッド.
     *
     * @param aChannelId entered value of channel number.<br>入力されたチャンネル番号.
     * @param aInput the input value for process the channel.<br>入力用データ.
     * @param aOutput the output value for process the channel.<br>出力用データ.
     */
    public void processExport(final int aChannelId, final ByteBuffer aInput, final ByteBuffer aOutput) {
        // Each matching slot processes the same input into the same output, in list order.
        for (CompSlot item : this.slots) {

            if (item.getUsage() != CompUsage.EXPORT) {
                // エキスポート用以外は次のループに寄る.
                continue;
            }

            // チャンネルが指定チャンネルと異なる場合も次のループに寄る.
            if (item.getChannel() != aChannelId) {
                continue;
            }

            int handle = item.getHandle();
            if (handle == CompSlot.UNASSIGNED) {
                // ハンドルが割り当て済みで無い場合は処理しない.
                continue;
            }

            CompConvert.getInstance().compProcess(handle, aInput, aOutput);

        }
    }

    /**
     * This method make list of channels.<br>
     * プレイヤー用に割り当てられたチャンネルのリストを作成するメソッド.
     *
     * @return returns the assigned player channel IDs.<br>割り当て済みのチャンネルIDのリスト.
     */
    public List<Integer> collectChannels() {
        // Besides building the list, this frees every later PLAYER slot that repeats a channel
        // already seen, so only the first slot per channel stays assigned. Example: slots holding
        // 3, 5, 3 return [3, 5], and the third slot becomes UNASSIGNED.
        final List<Integer> result = new ArrayList<>();
        for (CompSlot slot : this.slots) {
            final int channel = slot.getChannel();
            if (slot.getUsage() != CompUsage.PLAYER) {
                // 再生以外は無視.
                continue;
            }

            if (channel == CompSlot.UNASSIGNED || channel == CompSlot.RESERVED) {
                continue;
            }

            // The int is boxed, and contains() compares by equals, so matching is by value.
            if (result.contains(channel)) {
                // 存在する場合は、未割り当てにする.
                slot.setChannel(CompSlot.UNASSIGNED);
                continue;
            }

            // なければ登録する.
            result.add(channel);

        }
        return result;
    }

    /**
     * This method processes the specified player channel.<br>
     * Compエフェクトの処理をするメソッド.
     *
     * @param aChannelId entered value of channel number.<br>入力されたチャンネル番号.
     * @param aInput the input value for process the channel.<br>入力用データ.
     * @param aOutput the output value for process the channel.<br>出力用データ.
     */
    public void processPlayer(final int aChannelId, final ByteBuffer aInput, final ByteBuffer aOutput) {
        // Same matching as processExport, restricted to PLAYER slots.
        for (CompSlot item : this.slots) {

            // 用途がプレイヤーか否か.
            if (item.getUsage() != CompUsage.PLAYER) {
                continue;
            }

            // チャンネルIDが指定されたものと異なれば、次のループに寄る.
            if (item.getChannel() != aChannelId) {
                continue;
            }

            // ここまでの条件をクリアしていたら該当する後処理を発動する.
            int handle = item.getHandle();
            if (handle == CompSlot.UNASSIGNED) {
                // 本来ありえないが、ハンドルが割り当て済みで無い場合は処理しない.
                continue;
            }

            CompConvert.getInstance().compProcess(handle, aInput, aOutput);

        }
    }

}
