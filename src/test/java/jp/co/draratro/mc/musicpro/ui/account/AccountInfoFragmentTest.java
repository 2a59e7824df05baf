package jp.co.draratro.mc.musicpro.ui.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoFragmentTest {

    @Test
    public void aSignedOutUserIsOfferedSignIn() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        AccountManager.getInstance(activity).clearAccount();
        // the device is online (the page shows a network error otherwise)
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);

        AccountInfoFragment.showAccountInfo(activity, activity.getSupportFragmentManager(), parent,
                System.currentTimeMillis(), null);
        // The page is added by a fragment transaction; the account lookup runs on the task
        // executor and posts the view update back.
        for (int i = 0; i < 100 && (activity.findViewById(R.id.layout_sign_in) == null
                || activity.findViewById(R.id.layout_sign_in).getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_sign_in).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_account_pane).getVisibility());
        assertEquals(true, AccountInfoFragment.isAccountPageShown(activity.getSupportFragmentManager()));
    }
}
