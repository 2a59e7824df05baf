package jp.co.draratro.mc.musicpro.util;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.draratro.mc.musicpro.ui.account.AccountInfoFragment;

/**
 * Ends the sign-out on screen: once the tabs have signed the user out, the account page of the
 * current activity, if shown, is closed.
 */
public final class SignOutHandler {

    private SignOutHandler() {
    }

    public static void onSignedOut() {
        MainHandler.getInstance().post(SignOutHandler::closeAccountPage);
    }

    private static void closeAccountPage() {
        Activity activity = AppUtils.getActivity();
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        Fragment page = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(AccountInfoFragment.containerId);
        if (page instanceof AccountInfoFragment) {
            ((AccountInfoFragment) page).closePageIfIdle();
        }
    }
}
