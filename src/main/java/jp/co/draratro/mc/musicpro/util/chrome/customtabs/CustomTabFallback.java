package jp.co.draratro.mc.musicpro.util.chrome.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page in any browser (a plain VIEW intent) when no browser offers Custom Tabs.
 */
public class CustomTabFallback implements CustomTabHelper.Fallback {

    @Override
    public void openUri(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
