package jp.co.draratro.mc.musicpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.draratro.mc.musicpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanDialogFragmentTest {

    @Test
    public void planDialogListsTheBasicPlanAndAPurchaseLeavesTheAppFree() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        PlanDialogFragment dialog = new PlanDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "plan");
        shadowOf(Looper.getMainLooper()).idle();

        TextView period = dialog.rootView.findViewById(R.id.B);
        String months = String.valueOf(activity.getResources().getInteger(R.integer.d));
        assertEquals(activity.getString(R.string.bi, months), period.getText().toString());
        assertEquals(View.VISIBLE, dialog.rootView.findViewById(R.id.w0).getVisibility());

        // No store answers on this device: the purchase goes nowhere and no plan is recorded.
        dialog.billingManager.startPurchase(1, price -> { throw new AssertionError("price from no store"); });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, dialog.billingManager.getPlanType());
        assertTrue(((TextView) dialog.rootView.findViewById(R.id.E)).getText().length() == 0);
    }
}
