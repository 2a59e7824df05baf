package jp.co.draratro.mc.musicpro.ui;

import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import jp.co.draratro.mc.musicpro.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScratchS1Test {
    @Test
    public void shots() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        WelcomeActivityTest.waitFor(() -> cur(a) instanceof WelcomeTutorialFragment);
        shot(a, "/tmp/s1-w1.png");
        a.findViewById(R.id.next_button).performClick(); shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.next_button).performClick(); shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.next_button).performClick(); shadowOf(Looper.getMainLooper()).idle();
        shot(a, "/tmp/s1-w4.png");
        a.findViewById(R.id.finish_button).performClick(); shadowOf(Looper.getMainLooper()).idle();
        WelcomeActivityTest.waitFor(() -> cur(a) instanceof ProtocolFragment);
        shot(a, "/tmp/s1-prot.png");
        a.findViewById(R.id.readPrivacyPolicyCheckbox).performClick();
        a.findViewById(R.id.protocolAgreeCheckbox).performClick();
        a.findViewById(R.id.protocolDone).performClick(); shadowOf(Looper.getMainLooper()).idle();
        WelcomeActivityTest.waitFor(() -> cur(a) instanceof PrivacyPolicyFragment);
        shot(a, "/tmp/s1-pp.png");
    }
    static androidx.fragment.app.Fragment cur(WelcomeActivity a) { return a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container); }
    static void shot(android.app.Activity a, String f) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        System.out.println("SHOT " + f); print(root, "");
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    static void print(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id; try { id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { id = Integer.toHexString(v.getId()); }
        String t = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !t.isEmpty()) System.out.println(ind + v.getClass().getSimpleName() + " #" + id + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
