package jp.co.draratro.mc.musicpro.ui.dialog;

import androidx.fragment.app.Fragment;

import jp.co.draratro.mc.musicpro.R;

/**
 * The notice the video recording screen shows on opening until it is confirmed. One notice per
 * screen at a time.
 */
public final class NoticeDialog {

    private NoticeDialog() {
    }

    public static void show(Fragment fragment) {
        new DialogNormal<>()
                .setMessage(R.string.video_record_notice_message)
                .setOkButton(null)
                .showOnce(fragment, NoticeDialog.class.getSimpleName());
    }
}
