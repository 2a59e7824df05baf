/*
 * Receives the result of the history delete started from the account screen and updates that
 * screen through its package-level accessors. On failure it logs the message, hides the overlay
 * and posts the network error dialog. On success it turns the promotion off and posts the hiding
 * of the delete button.
 */
package jp.co.draratro.mc.musicpro.ui.account;

import android.view.View;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.util.LogUtils;

class DeleteInfoCallback implements PurchaseManager.HistoryDeleteCallback {
    final AccountInfoFragment fragment;

    DeleteInfoCallback(AccountInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(String errMsg) {
        LogUtils.error(errMsg);
        fragment.hideLoadingAsync();
        fragment.getMainHandler().post(this::navigateAfterFailure);
    }

    private void navigateAfterFailure() {
        AccountInfoFragment.showNetworkError(fragment.getActivity());
    }

    @Override
    public void onSuccess() {
        // Set before the posts, so any later view refresh also keeps the delete button hidden.
        AccountInfoFragment.setCanShowPromo(fragment, false);
        fragment.hideLoadingAsync();
        fragment.getMainHandler().post(this::hideDeleteOption);
    }

    private void hideDeleteOption() {
        AccountInfoFragment.setViewVisibilityOuter(fragment, R.id.button_delete_info, View.GONE);
    }
}
