/*
 * An EditText that tells an optional listener when the back key is released at the pre-IME stage,
 * then still passes the key on to the normal pre-IME handling.
 */
package jp.co.draratro.mc.musicpro.ui.subtitles.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public class SubtitleEditText extends AppCompatEditText {
    private OnBackKeyListener backKeyListener;
    public SubtitleEditText(@NonNull Context context) {
        super(context);
    }

    public SubtitleEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitleEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP triggers the callback, so one press notifies once rather than on both
        // down and up. The event is not consumed here, so super decides the return value.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backKeyListener != null) {
            backKeyListener.onBack();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Passing null stops the notifications.
     */
    public void setBackKeyListener(OnBackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    // back key
    public interface OnBackKeyListener {
        void onBack();
    }
}
