package jp.co.draratro.mc.musicpro.provider;

import static org.junit.Assert.assertEquals;

import android.content.pm.ProviderInfo;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The manifest's MusicProApp is in the start cycle and does not compile yet.
@org.robolectric.annotation.Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class MusicProContractTest {

    @Test
    public void contentUrisReachTheManifestProvider() {
        assertEquals("content://jp.co.draratro.mc.musicpro.provider/subtitles",
                MusicProContract.SubtitleColumns.contentUri.toString());
        ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider(MusicProContract.SubtitleColumns.contentUri.getAuthority(), 0);
        assertEquals("jp.co.draratro.mc.musicpro.provider.RecordingProvider", info.name);
    }
}
