package jp.co.draratro.mc.musicpro.data;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class NonNullLiveData<T> extends androidx.lifecycle.MutableLiveData<T> {
    /**
     * Passes the value to super.postValue and then to setValue, so setValue runs for every postValue.
     */
    @Override
    public void postValue(T value) {
        super.postValue(value);
        setValue(value);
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
