/*
 * Keeps one process-wide list of account-change callbacks and sends a new account value out to
 * them. bindToView ties a callback's membership to a view: the callback is added at once, re-added
 * when the view attaches and removed when it detaches. notifyListeners posts one task per callback
 * through AppUtils.post, and each task logs and swallows its own callback's exception.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public abstract class AccountChangeListener {
    /**
     * Shared static list. bindToView adds without a duplicate check, and each detach removes one
     * occurrence.
     */
    final static List<AccountChangeListener> LISTENERS = new ArrayList<>();

    private static void notifyListener(AccountChangeListener listener, String account) {
        try {
            listener.onAccountChanged(account);
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
    }

    public static void notifyListeners(String account) {
        try {
            for (AccountChangeListener listener : LISTENERS) {
                // The callback runs later, in the posted task, not during this loop.
                AppUtils.post(() -> notifyListener(listener, account));
            }
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
    }

    public abstract void onAccountChanged(String account);

    public static void bindToView(View view, AccountChangeListener listener) {
        LISTENERS.add(listener);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!LISTENERS.contains(listener)) {
                    LISTENERS.add(listener);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    LogUtils.debug("AccountChange-" + LISTENERS.remove(listener) + " " + LISTENERS.size());
                } catch (Exception e) {
                    LogUtils.error(e.getMessage());
                }
            }
        });
    }
}
