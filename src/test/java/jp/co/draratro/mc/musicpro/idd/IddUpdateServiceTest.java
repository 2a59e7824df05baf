/*
 * Checks the monthly usage-data path end to end. A broadcast to AlarmReceiver schedules the next
 * alarm back to the same receiver and queues IddUpdateService as a job. Running that service's
 * work posts the stored counts as one Idd event and deletes the row they came from. With no row
 * stored, the same work adds no event.
 */
package jp.co.draratro.mc.musicpro.idd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import androidx.core.app.JobIntentService;

import com.sonyericsson.idd.api.Idd;

import java.util.List;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.provider.MusicProContract;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.DateUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IddUpdateServiceTest {

    @Test
    public void monthlyAlarmSendsLastMonthsCountsAndRearmsItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On the vendor platform the usage-data agent is installed.
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.sonyericsson.idd.agent";
        shadowOf(app.getPackageManager()).installPackage(agent);
        AppUtils.init((MusicProApp) app);

        ContentValues row = new ContentValues();
        // The row holds a count of 3 for the month-start date. The test later expects this 3 in
        // the sent event and no row left for that date.
        row.put("date", DateUtil.getMonthStart());
        row.put("project_backed_up_count", 3);
        app.getContentResolver().insert(MusicProContract.IddEventColumns.contentUri, row);

        // One process per test: JobIntentService keeps the JobScheduler of the first application it saw.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        new AlarmReceiver().onReceive(app, new Intent("com.sonyericsson.idd.MONTH_DATA"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is read through its shadow. A saved intent that names
        // AlarmReceiver shows the receiver set its own next alarm.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        // AlarmReceiver queued the work as a job of IddUpdateService.
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertTrue(jobs.getAllPendingJobs().stream()
                .anyMatch(job -> job.getService().getClassName().equals(IddUpdateService.class.getName())));

        // The work AlarmReceiver queued.
        Robolectric.setupService(IddUpdateService.class).onHandleWork(new Intent());

        // onHandleWork was called directly on the test thread, so the event is already recorded
        // when Idd.getEvents is read.
        List<JSONObject> events = Idd.getEvents();
        // Events from earlier work may come before it, so only the newest, last element is
        // checked.
        JSONObject monthly = events.get(events.size() - 1);
        assertEquals("monthly data for music pro application", monthly.getString("type"));
        assertEquals(3, monthly.getInt("project_backed_up_count"));
        // Sending also removes the month's row, so a query for that date must find nothing.
        try (Cursor left = app.getContentResolver().query(MusicProContract.IddEventColumns.contentUri,
                null, "date = ?", new String[]{String.valueOf(DateUtil.getMonthStart())}, null)) {
            assertEquals(0, left.getCount());
        }
    }

    @Test
    public void aMonthWithoutCountsSendsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Idd's event list is counted before and after, because it may already hold events from
        // other tests.
        int before = Idd.getEvents().size();
        Robolectric.setupService(IddUpdateService.class).onHandleWork(new Intent());
        assertTrue(Idd.getEvents().size() == before);
    }
}
