/*
 * Drives FcmMessagingService's static counters: resetPending(2) expects two messages, the first
 * project message makes isMessageReady true, and only after the second does isAllProcessed turn
 * true. Because the counters are static, they are reset at the start of the test.
 */
package jp.co.draratro.mc.musicpro.util.fcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {

    /**
     * Puts the text under the data key "default", the form both test messages are sent in.
     */
    private static RemoteMessage message(String value) {
        Bundle data = new Bundle();
        data.putString("default", value);
        return new RemoteMessage(data);
    }

    @Test
    public void eachReceivedMessageIsCountedUntilAllExpectedArrived() {
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        FcmMessagingService.resetPending(2);
        assertFalse(FcmMessagingService.isMessageReady());

        service.onMessageReceived(message("projectId: 7 sequence: 0 total: 1 operationId: op-1"));
        assertTrue(FcmMessagingService.isMessageReady());
        assertFalse(FcmMessagingService.isAllProcessed());

        // A message without the project marker is dropped, but still counted.
        service.onMessageReceived(message("hello"));
        assertTrue(FcmMessagingService.isAllProcessed());
    }
}
