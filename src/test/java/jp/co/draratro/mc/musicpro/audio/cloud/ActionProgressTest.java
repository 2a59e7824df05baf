/*
 * Checks how ActionProgress reads a server's JSON progress message: which ProcessStep it maps to,
 * whether the work counts as running or finished, and which project and track it belongs to. Each
 * test builds messages through the message helper, or by hand when keys must be missing, and
 * asserts what the parsed object reports.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.draratro.mc.musicpro.setting.ProcessStep;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under the plain Application instead of the manifest's application class.
 */
@org.robolectric.annotation.Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class ActionProgressTest {

    /**
     * Builds a complete message with action and both progress keys set to the same value, same
     * device, project 4 and track 9, so tests vary only the action and progress.
     */
    private static JSONObject message(String action, int progress) throws Exception {
        return new JSONObject().put("action", action).put("actionProgress", progress).put("progress", progress)
                .put("isSameDevice", true).put("projectId", 4).put("trackId", 9);
    }

    @Test
    public void serverMessagesDriveTheConversionSteps() throws Exception {
        // "sep" at 40 maps to separation and still counts as running; isSameTrack matches project
        // 4 with track 9 only, so track 8 is rejected.
        ActionProgress running = new ActionProgress(message("sep", 40));
        assertEquals(ProcessStep.SEPARATION, running.getActionType());
        assertTrue(running.hasRunningOperation());
        assertTrue(running.isSameTrack(4, 9));
        assertFalse(running.isSameTrack(4, 8));

        // A progress of 100 counts as finished and no longer running.
        ActionProgress done = new ActionProgress(message("nr", 100));
        assertTrue(done.isFinished());
        assertFalse(done.hasRunningOperation());

        // The exit message ends the conversion whatever progress it carries.
        ActionProgress exit = new ActionProgress(message("exit", 0));
        assertEquals(ProcessStep.EXIT, exit.getActionType());
        assertTrue(exit.isFinished());
    }

    @Test
    public void brokenOrFailedMessagesEndAsErrors() throws Exception {
        // The "error" action carries errorCode 503, which getErrorCode returns; it counts as
        // finished even at progress 10.
        ActionProgress failed = new ActionProgress(message("error", 10).put("errorCode", 503));
        assertEquals(ProcessStep.ERROR, failed.getActionType());
        assertEquals(503, failed.getErrorCode());
        assertTrue(failed.isFinished());

        // A message missing required keys is read as an error.
        ActionProgress broken = new ActionProgress(new JSONObject().put("action", "mic"));
        assertEquals(ProcessStep.ERROR, broken.getActionType());
    }

    @Test
    public void aBrokenMessageReportsNoRunningOperation() throws Exception {
        // This message holds action and progress but lacks actionProgress and the other keys, so
        // it is read as an error, and an error reports no running operation despite its nonzero
        // progress.
        ActionProgress broken = new ActionProgress(new JSONObject().put("action", "sep").put("progress", 40));
        assertEquals(ProcessStep.ERROR, broken.getActionType());
        assertFalse(broken.hasRunningOperation());
    }
}
