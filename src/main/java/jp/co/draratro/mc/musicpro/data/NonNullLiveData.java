package jp.co.draratro.mc.musicpro.data;

import jp.co.draratro.mc.musicpro.util.Logger;

public class NonNullLiveData<T> extends androidx.lifecycle.D_2<T> {
    /**
     * Passes the value to super.o and then to r, so r runs for every o.
     */
    @Override
    public void o(T value) {
        super.o(value);
        r(value);
    }

    // Errors are logged instead of thrown
    @Override
    public void r(T value) {
        // Any exception from super.r is logged by its message and not rethrown.
        try {
            super.r(value);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
