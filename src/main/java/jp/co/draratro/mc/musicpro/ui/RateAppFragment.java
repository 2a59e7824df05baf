/*
 * Shows a rate-the-app screen. The layout's rate button opens the Play Store listing through a
 * view intent, and its close button finishes the hosting activity. When AppUtils reports the
 * exclusive variant, the message text is replaced with a formatted exclusive string.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class RateAppFragment extends CoreFragment {
    private static final String TAG = "L1";
    public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";

    public long lastClickTime = 0L;

    /**
     * Starts the view intent only while the fragment is attached; when getActivity() returns null,
     * the click is ignored.
     */
    private void openPlayStore(View v) {
        final Uri uri = Uri.parse(PLAY_STORE_URL);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Activity activity = getActivity();

        if (activity != null) {
            activity.startActivity(intent);
        }
    }
    /**
     * requireActivity throws IllegalStateException if the fragment is detached, unlike the null
     * check in openPlayStore.
     */
    private void closeActivity(View v) {
        requireActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_rate_app, container, false);
        final View container_close = v.findViewById(R.id.button_rate);
        container_close.setOnClickListener(this::openPlayStore);

        final View close = v.findViewById(R.id.button_close);
        close.setOnClickListener(this::closeActivity);

        // In any other case, the message text from the layout is kept.
        if (AppUtils.isMusicProExclusive()) {
            TextView text = v.findViewById(R.id.text_message);
            text.setText(AppUtils.getFormattedString(R.string.rate_app_message_exclusive));
        }
        return v;
    }
}
