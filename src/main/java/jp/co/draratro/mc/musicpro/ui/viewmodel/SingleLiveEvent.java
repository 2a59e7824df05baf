/*
 * A MutableLiveData that delivers each written value at most once. Every set or post raises the
 * pending flag, and the first wrapped observer to see it consumes the flag. Values replayed to a
 * new or re-created observer are therefore skipped.
 */
package jp.co.draratro.mc.musicpro.ui.viewmodel;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    @MainThread
    public void observe(final LifecycleOwner owner, final Observer<? super T> observer) {
        if (hasActiveObservers()) {
            LogUtils.warn("Multiple observers registered "
                    + "but only one will be notified of changes.");
        }
        super.observe(owner, t -> {
            // compareAndSet lets one call through per write, so with several observers only the
            // first one called is notified.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void postValue(@Nullable final T t) {
        // Raised at once on the calling thread, before the value reaches the main thread.
        pending.set(true);
        super.postValue(t);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    @MainThread
    public void setValue(@Nullable final T t) {
        pending.set(true);
        super.setValue(t);
    }

    @MainThread
    public void clearValue() {
        // Goes through setValue, so the null is marked pending and an active observer is called
        // with null.
        setValue(null);
    }
}
