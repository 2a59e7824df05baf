package jp.co.draratro.mc.musicpro.data;

import android.os.Looper;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class NonNullLiveData<T> extends androidx.lifecycle.MutableLiveData<T> {
    /**
     * Sets the value directly on the main thread; otherwise passes it to super.postValue.
     */
    @Override
    public void postValue(T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setValue(value);
        } else {
            super.postValue(value);
        }
    }

    // Errors are logged instead of thrown
    @Override
    public void setValue(T value) {
        // Any exception from super.setValue is logged by its message and not rethrown.
        try {
            super.setValue(value);
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
    }
}
