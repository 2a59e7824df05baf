/*
 * Watches a job that reports its progress in stages. When the most recent report is six minutes
 * old, progress has not changed since then and the device is online, it calls a registered
 * callback. One lazily created instance owns a looper thread. That thread's handler keeps at most
 * one pending alarm message, tracked by mAlarmId, and each report removes it and posts a new one.
 * The static stage string is also read by cancelTransfer, which uses the transfer id and utility
 * given to setTransfer to cancel an S3 transfer.
 */
package jp.co.draratro.mc.musicpro.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConfig;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;

public class HighQualityWatch {

    /**
     * Stage values for updateAlarm and updateAlarmWithCallback; cancelTransfer acts only while the
     * stored stage is the upload or download tag.
     */
    public static final String UPLOAD_TAG = "highquality_upload";
    public static final String CONVERT_TAG = "highquality_convert";
    public static final String DOWNLOAD_TAG = "highquality_download";

    private static final String THREAD_NAME = "jp.co.draratro.mc.musicpro.service.u";
    /**
     * 1000 * 60 * 6 = 360000 ms between the latest report and its alarm firing, unless a later
     * report replaces that alarm first.
     */
    private static final int ALARM_DELAY_MS = 1000 * 60 * 6; //Six mins

    /**
     * Static and null until the first report, so the first updateAlarm call always schedules an
     * alarm whatever stage it passes.
     */
    private static String mCurrentStatus;

    private Thread mThread;
    private Handler mHandler;
    /**
     * Progress from the latest report; handleMessage compares it with the arg1 captured when the
     * firing alarm was posted.
     */
    private int mProgress;
    /**
     * The what code of the pending alarm; 0 before any report, hence the > 0 checks before
     * removing.
     */
    private int mAlarmId;
    private WatchCallback mWatchCallback;
    private TransferUtility mTransferUtility;
    private int mTransferId;

    private HighQualityWatch() {
        // mHandler is assigned inside run() on the new thread, so startWatchThread waits until that
        // thread has assigned it.
        startWatchThread();
    }

    /**
     * The holder class is initialised on the first call, so the instance and its thread are built
     * once, and that first caller blocks until the handler exists.
     */
    public static HighQualityWatch getInstance() {
        return InstanceHolder.getInstance();
    }

    private void startWatchThread() {
        final CountDownLatch handlerReady = new CountDownLatch(1);
        mThread = new Thread(new Runnable() {
            Looper looper;

            @Override
            public void run() {
                // Looper.prepare must run before myLooper and the AlarmHandler constructor, which
                // need a looper bound to this thread.
                Looper.prepare();
                looper = Looper.myLooper();
                mHandler = new AlarmHandler(looper);
                // Counted down only after mHandler is assigned, so the constructing thread never
                // continues with a null handler.
                handlerReady.countDown();

                LogUtils.debugWithTag(THREAD_NAME, " init HighQualityWatch");

                // Blocks for the rest of the thread's life dispatching alarm messages; nothing
                // here quits the looper.
                Looper.loop();
            }
        }, THREAD_NAME);
        mThread.start();
        boolean interrupted = false;
        // An interrupt cannot end the wait early, because returning would leave mHandler null; the
        // wait is retried and the interrupt flag is restored afterwards.
        while (true) {
            try {
                handlerReady.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Cancels only when setTransfer has supplied a utility and a non-zero id; the pending alarm is
     * not touched.
     */
    public void cancelTransfer() {
        if (mCurrentStatus == UPLOAD_TAG || mCurrentStatus == DOWNLOAD_TAG) {
            if (mTransferUtility != null) {
                if (mTransferId != 0) {
                    mTransferUtility.cancel(mTransferId);
                }
            }
        }
    }

    /**
     * Dropping the callback means an alarm that is already queued finds null in handleMessage and
     * does nothing.
     */
    public void cancelAlarm() {
        if (mAlarmId > 0) {
            mHandler.removeMessages(mAlarmId);
        }
        CloudConfig.highQualityRunning = false;
        mWatchCallback = null;
    }

    /**
     * A new stage is stored without rescheduling. Example: an upload alarm is pending at progress
     * 40, then updateAlarm(CONVERT_TAG, 0) sets mProgress to 0, and when the old alarm fires 40 !=
     * 0, so no callback.
     */
    public void updateAlarm(String status, int progress) {
        LogUtils.debugWithTag("studiotunning" , " updateAlarm  status " + status + " progress " + progress + " mCurrentStatus " + mCurrentStatus);
        mProgress = progress;
        if (mCurrentStatus == null || mCurrentStatus.equals(status)) {
            if (mAlarmId > 0) {
                LogUtils.debugWithTag("studiotunning" , " mHandler removeMessages");
                mHandler.removeMessages(mAlarmId);
            }
            // Seconds since the epoch, cast to int, become the what code; two reports in one
            // second reuse the id after the earlier message was removed.
            mAlarmId = (int) (System.currentTimeMillis() / 1000);
            Message message = mHandler.obtainMessage(mAlarmId);
            message.arg1 = progress;
            mHandler.sendMessageDelayed(message, ALARM_DELAY_MS);
        }
        mCurrentStatus = status;
    }

    /**
     * Unlike updateAlarm, always stores the stage and callback and always replaces the pending
     * alarm, whatever the previous stage.
     */
    public void updateAlarmWithCallback(String status, int progress, WatchCallback watchCallback) {
        LogUtils.debugWithTag("studiotunning" , " updateAlarm  status " + status + " progress " + progress + " callback " + watchCallback);
        mCurrentStatus = status;
        mWatchCallback = watchCallback;
        mProgress = progress;

        if (mAlarmId > 0) {
            mHandler.removeMessages(mAlarmId);
        }
        mAlarmId = (int) (System.currentTimeMillis() / 1000);
        Message message = mHandler.obtainMessage(mAlarmId);
        message.arg1 = progress;
        mHandler.sendMessageDelayed(message, ALARM_DELAY_MS);
    }

    public void setTransfer(int transferId, TransferUtility transferUtility) {
        mTransferId = transferId;
        mTransferUtility = transferUtility;
    }

    public interface WatchCallback {
        void onAlarm(int progress);
    }

    private static class AlarmHandler extends Handler {
        public AlarmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);
            LogUtils.debugWithTag("studiotunning" , " handlerMessage mProgress " + HighQualityWatch.getInstance().mProgress + " arg1 " + message.arg1 + " mWatchCallback " + HighQualityWatch.getInstance().mWatchCallback);

            WatchCallback callback = HighQualityWatch.getInstance().mWatchCallback;
            // The callback runs on the watch thread. Otherwise the alarm is dropped and nothing is
            // rescheduled until the next report.
            if (HighQualityWatch.getInstance().mProgress == message.arg1 &&
                    callback != null &&
                    !NetworkUtils.isOffline(MusicProApp.getAppContext())
            ) {
                LogUtils.debugWithTag("studiotunning" , " alarmCallback");
                callback.onAlarm(message.arg1);
            }
        }
    }

    private static class InstanceHolder {
        private static final HighQualityWatch INSTANCE = new HighQualityWatch();

        static HighQualityWatch getInstance() {
            return InstanceHolder.INSTANCE;
        }
    }
}
