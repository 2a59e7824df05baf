package jp.co.draratro.mc.musicpro.idd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Monthly alarm receiver.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The next alarm is set before the work is queued, so the monthly chain continues even if the
     * update work fails.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Schedule the next monthly alarm
        AlarmScheduler.scheduleMonthlyAlarm(context);
        // Collect and log the monthly data
        IddUpdateService.start(context, new Intent());
    }

}
