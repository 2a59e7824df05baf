package jp.co.draratro.mc.musicpro.idd;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.util.DateUtil;

/**
 * Service that collects and logs the monthly IDD data.
 */
public class IddUpdateService extends JobIntentService {

    /**
     * Must not clash with any other job ID enqueued in this app, and must stay the same for this
     * service class.
     */
    private static final int JOB_ID = 0xA001;

    /**
     * Enqueue the monthly update work.
     *
     * @param context any context, used to enqueue the work
     * @param intent any intent
     */
    public static void start(Context context, Intent intent) {
        enqueueWork(context, IddUpdateService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        ProjectStore store = ProjectStore.getInstance(this);
        long monthStart = DateUtil.getMonthStart();
        // Logging runs before the daily rows from monthStart are deleted, so if anything throws
        // before deleteDailyUsage, those rows are kept for the next run.
        MonthlyUsageRecord data = store.getDailyUsageStats(monthStart);
        // With no daily stats for the month, nothing is logged and nothing is deleted.
        if (data == null) {
            return;
        }
        // Add the counts for the period to the collected data
        long monthEnd = DateUtil.getMonthEnd();
        int projectCount = store.countProjectsInPeriod(monthStart, monthEnd, true);
        int trackCount = store.countTracksInPeriod(monthStart, monthEnd);
        int songCount = store.countTakesInPeriod(monthStart, monthEnd);
        // projectStarCount, maxTrackCount and maxTakeCount are not constructor arguments of the
        // record; they read 0 until set here.
        data.setProjectStarCount(projectCount);
        data.setMaxTrackCount(trackCount);
        data.setMaxTakeCount(songCount);
        // Log monthly data
        AnalyticsEvents.logMonthlyData(this, data);
        // delete used daily data
        store.deleteDailyUsage(monthStart);
    }

}
