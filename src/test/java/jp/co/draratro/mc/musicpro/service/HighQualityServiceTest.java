/*
 * Follows a high-quality conversion whose cloud status is ERROR through HighQualityService.
 * HighQualityServiceManager.startRecoveryService only requests the start. The test builds the
 * service from that recorded intent and calls onStartCommand itself, after which the task is saved
 * in HighQualitySettings. The first test reports the saved task with a boot broadcast and clears
 * it with the notification's cancel action, both sent to HighQualityReceiver. The second test
 * clears it through the service's binder.
 */
package jp.co.draratro.mc.musicpro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import jp.co.draratro.mc.musicpro.audio.cloud.CloudConvertController;
import jp.co.draratro.mc.musicpro.audio.cloud.HighQualitySettings;
import jp.co.draratro.mc.musicpro.receiver.HighQualityReceiver;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HighQualityServiceTest {

    @Test
    public void aFailedConversionIsKeptAndReportedAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        // The lists and arrays are empty; cloudStatus is the one field these tests set.
        SessionViewModel.SessionResult param =
                new SessionViewModel.SessionResult(new ArrayList<>(), new String[0], new String[0]);
        param.cloudStatus = CloudConvertController.CloudState.ERROR;
        // What the edit screen calls when its session result arrives (AudioEditFragment.startHighQualityService).
        HighQualityServiceManager.startRecoveryService(param, 0);
        // Robolectric records the startService request without creating the service, so the
        // recorded intent is read back and the service is built by hand.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(HighQualityService.class.getName(), start.getComponent().getClassName());

        // Building with the recorded intent gives onStartCommand the same extras the manager put
        // into it.
        ServiceController<HighQualityService> controller = Robolectric.buildService(HighQualityService.class, start);
        int mode = controller.create().get().onStartCommand(start, 0, 1);
        assertEquals(Service.START_STICKY, mode);
        // An ERROR status is handled without signing in and without a foreground notification.
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        // A non-empty parameter string in HighQualitySettings is how the saved, unfinished task
        // shows up here.
        assertTrue(!HighQualitySettings.getInstance().getParamString().isEmpty());

        // The unfinished task is reported as an error after a reboot.
        new HighQualityReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The error notification is looked up by id 3 and must be on the channel_high_error
        // channel.
        Notification error = shadowOf(manager).getNotification(3);
        assertNotNull(error);
        assertEquals("channel_high_error", error.getChannelId());

        // Cancelling from the notification clears the saved task.
        new HighQualityReceiver().onReceive(app, new Intent("notification_action_cancel"));
        // The cancel action, handled by the receiver, empties the saved parameter string.
        assertTrue(HighQualitySettings.getInstance().getParamString().isEmpty());
    }

    @Test
    public void cancellingAFailedConversionFromTheScreenClearsTheTask() {
        Application app = RuntimeEnvironment.getApplication();
        SessionViewModel.SessionResult param =
                new SessionViewModel.SessionResult(new ArrayList<>(), new String[0], new String[0]);
        param.cloudStatus = CloudConvertController.CloudState.ERROR;
        HighQualityServiceManager.startRecoveryService(param, 0);
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<HighQualityService> controller = Robolectric.buildService(HighQualityService.class, start);
        controller.create().get().onStartCommand(start, 0, 1);

        // The edit screen's manager is bound as a listener; its cancel reaches the service (HighQualityServiceManager.refreshCancelState).
        HighQualityService.HighQualityBinder binder = (HighQualityService.HighQualityBinder) controller.get().onBind(start);
        // A manager built with the application and nulls for its other two arguments is registered
        // as the listener before cancelTask runs.
        binder.addListener(new HighQualityServiceManager(app, null, null));
        binder.cancelTask();
        // Cancelling through the binder clears the same saved string that the receiver's cancel
        // action clears.
        assertTrue(HighQualitySettings.getInstance().getParamString().isEmpty());
    }
}
