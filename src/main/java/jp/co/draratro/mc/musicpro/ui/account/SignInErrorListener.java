/*
 * Listens to the non-cancelable sign-in error dialog. The positive button removes the privacy
 * policy view from the fragment's root view, and the negative button does nothing.
 */
package jp.co.draratro.mc.musicpro.ui.account;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.draratro.mc.musicpro.ui.PrivacyPolicyHelper;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;

class SignInErrorListener implements SimpleDialog.SimpleDialogListener {
    final AccountInfoFragment fragment;

    SignInErrorListener(AccountInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositive() {
        PrivacyPolicyHelper.removePolicyView((AppCompatActivity) fragment.getActivity(),
                AccountInfoFragment.getRootView(fragment));
    }

    @Override
    public void onNegative() {}
}
