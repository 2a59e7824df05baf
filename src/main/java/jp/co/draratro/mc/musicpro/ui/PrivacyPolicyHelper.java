/*
 * Shows a privacy policy panel inside a container view supplied by the caller, hosts a fragment
 * tagged FRAGMENT_TAG in it, and tears both down when the user accepts or declines. The panel's
 * accept button starts disabled and is enabled only when the fragment invokes its ready callback.
 * Static fields hold the analytics source name and start time, so each show call overwrites the
 * values used by the previous one. Accepting removes the panel, stores the app version code as the
 * last privacy policy check, and then notifies the caller.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.PackageInfoUtil;

public class PrivacyPolicyHelper {
    /**
     * The hosted fragment is added under this tag, and back navigation and removal look it up by
     * the same tag.
     */
    private static String FRAGMENT_TAG = "privacy_policy_fragment_single_page";
    /**
     * When empty, removal logs no screen-change event. Only showPrivacyPolicyFrom sets this and
     * nothing resets it, so a later showPrivacyPolicy call still logs under the earlier source.
     */
    private static String sourceName = "";
    /**
     * Recorded after each show call; removePolicyView measures the elapsed time from here.
     */
    private static long startTimeMillis;

    public interface Callback {
        void onAccepted();
    }

    /**
     * Returns true only when the tagged fragment exists and reports that it went back itself. A
     * null activity or a missing fragment gives false, so the caller can use its default back
     * handling.
     */
    public static boolean goBackInPrivacyPolicy(AppCompatActivity parentActivity) {
        if (parentActivity == null) {
            return false;
        }
        Fragment fragment = parentActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof PrivacyPolicyFragment2) {
            return ((PrivacyPolicyFragment2) fragment).goBackIfPossible();
        }

        return false;
    }


    public static void showPrivacyPolicy(AppCompatActivity parentActivity, Callback callback, View destinationView, boolean autoStart, PrivacyPolicyFragment2.LayoutMode mode) {
        showPrivacyPolicyInternal(parentActivity, callback, null, destinationView, autoStart, mode);
        startTimeMillis = System.currentTimeMillis();
    }

    public static void showPrivacyPolicyFrom(AppCompatActivity parentActivity, Callback callback, PrivacyPolicyFragment2.ErrorListener errorListener, View destinationView, boolean autoStart, PrivacyPolicyFragment2.LayoutMode mode, String sourceFrom) {
        // Set before the internal call, even when nothing ends up shown because destinationView is
        // not a ViewGroup.
        sourceName = sourceFrom;
        showPrivacyPolicyInternal(parentActivity, callback, errorListener, destinationView, autoStart, mode);
        startTimeMillis = System.currentTimeMillis();
    }

    private static void showPrivacyPolicyInternal(AppCompatActivity parentActivity, Callback callback, PrivacyPolicyFragment2.ErrorListener errorListener, View destinationView, boolean autoStart, PrivacyPolicyFragment2.LayoutMode mode) {
        // instanceof is also false for null, so a null or non-group destination shows nothing.
        if (!(destinationView instanceof ViewGroup)) {
            return;
        }

        // Clears any earlier panel and its fragment from the same container so that two panels
        // never stack.
        removePolicyView(parentActivity, destinationView);

        // Passing a root attaches the panel and returns that root, so layoutPP is destinationView
        // itself, and this cast requires the container to be a ConstraintLayout.
        ConstraintLayout layoutPP = (ConstraintLayout) parentActivity.getLayoutInflater().inflate(
                ResourceIds.Mipmap.privacyPolicyPanel, (ViewGroup) destinationView);
        // Stays disabled until the fragment calls the enable lambda below.
        layoutPP.findViewById(ResourceIds.Layout2.privacyPolicyAccept).setEnabled(false);

        // With no error listener, the fragment gets only the enable callback. Otherwise its errors
        // also go through forwardError to the caller's listener.
        PrivacyPolicyFragment2 ppFragment = errorListener == null
                ? new PrivacyPolicyFragment2(
                () -> enableAcceptButton(layoutPP), false, mode, autoStart, ResourceIds.Dimen.privacyPolicyBackground)
                : new PrivacyPolicyFragment2(
                () -> enableAcceptButtonAgain(layoutPP),
                error -> forwardError(errorListener, error), false, mode, autoStart, ResourceIds.Dimen.privacyPolicyBackground);
        layoutPP.findViewById(ResourceIds.Layout2.privacyPolicyAccept).setOnClickListener(
                v -> onAcceptClicked(parentActivity, destinationView, callback, v));
        layoutPP.findViewById(ResourceIds.Layout2.privacyPolicyDecline).setOnClickListener(
                v -> onDeclineClicked(parentActivity, destinationView, v));

        // The container id is resolved when the transaction runs, so it must exist in the inflated
        // panel. Adding to the back stack lets a back-stack pop undo the add.
        parentActivity.getSupportFragmentManager().beginTransaction()
                .add(ResourceIds.Layout2.privacyPolicyContainer, ppFragment, FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The panel is removed first, which also logs analytics, before the version is stored and the
     * caller is notified.
     */
    private static void onAcceptClicked(AppCompatActivity parentActivity, View destinationView, Callback callback, View v) {
        removePolicyView(parentActivity, destinationView);
        PreferenceStore store = new PreferenceStore(parentActivity);
        try {
            // If the package lookup fails, the error is logged and the callback still runs.
            store.setPrivacyPolicyLastCheck(PackageInfoUtil.getVersionCode(parentActivity));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(e.toString());
        }
        // The callback may be null, for example when ProtocolFragment opens the panel.
        if (callback != null) {
            callback.onAccepted();
        }
    }

    /**
     * Declining only removes the panel: no preference is written and no callback runs.
     */
    private static void onDeclineClicked(AppCompatActivity parentActivity, View destinationView, View v) {
        removePolicyView(parentActivity, destinationView);
    }

    /**
     * Returns true only when both the panel view and the tagged fragment were found and removed.
     * If the view exists but the fragment does not, the view is still removed and false is
     * returned.
     */
    public static boolean removePolicyView(AppCompatActivity parentActivity, View destinationView) {
        if (parentActivity == null || destinationView == null) {
            return false;
        }
        View view = destinationView.findViewById(ResourceIds.Layout2.privacyPolicyRoot);
        if (view == null || !(destinationView instanceof ViewGroup)) {
            return false;
        }
        // The view is removed from its actual parent, which may sit deeper than destinationView.
        ViewGroup parentView = (ViewGroup) view.getParent();
        parentView.removeView(view);
        Fragment fragment = parentActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            return false;
        }
        // Duration runs from the last show call. For example, a panel shown at 10000 ms and
        // removed at 13500 ms logs 3500.
        if (!sourceName.equals("")) {
            AnalyticsEvents.logScreenChanged("privacy_policy", sourceName, System.currentTimeMillis() - startTimeMillis);
        }
        parentActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();

        return true;
    }

    /**
     * Called by the fragment when the policy is ready. The null guard covers a lookup that finds
     * no button.
     */
    private static void enableAcceptButton(ConstraintLayout layoutPP) {
        View acceptButton = layoutPP.findViewById(ResourceIds.Layout2.privacyPolicyAccept);

        if (acceptButton != null) {
            acceptButton.setEnabled(true);
        }
    }

    /**
     * Has the same effect as enableAcceptButton; this one is used in the variant that has an error
     * listener.
     */
    private static void enableAcceptButtonAgain(ConstraintLayout layoutPP) {
        View acceptButton = layoutPP.findViewById(ResourceIds.Layout2.privacyPolicyAccept);

        if (acceptButton != null) {
            acceptButton.setEnabled(true);
        }
    }

    /**
     * errorListener cannot be null here, because this lambda is only built on the branch where it
     * is non-null.
     */
    private static void forwardError(PrivacyPolicyFragment2.ErrorListener errorListener, String error) {
        errorListener.onError(error);
    }
}
