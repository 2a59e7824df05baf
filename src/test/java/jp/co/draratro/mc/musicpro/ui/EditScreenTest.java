package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draratro.mc.musicpro.data.Project;

@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {
    @Test
    public void cutRegionIsUndoneAndRedone() throws Exception {
        AudioActivity activity = openAudioActivity("edit");
        Project track = recordTake(activity);
        System.out.println("S2DBG after rec groups=" + track.getGroups() + " takes=" + track.getTakes() + " same=" + (track == activity.getTrackList().get(0)));
        waitFor(() -> false);
        System.out.println("S2DBG later groups=" + track.getGroups() + " takes=" + track.getTakes() + " same=" + (track == activity.getTrackList().get(0)));
        activity.showEditPage();
        idle();
        AudioEditFragment edit = screen(activity, AudioEditFragment.class);
        System.out.println("S2DBG groups=" + track.getGroups().size() + " list=" + activity.getTrackList().get(0).getGroups());
        dump(edit.requireView(), "");
    }

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        System.out.println("S2DBG " + ind + v.getClass().getSimpleName() + " #" + id + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
