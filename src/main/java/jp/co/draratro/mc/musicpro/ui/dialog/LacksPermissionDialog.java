/*
 * Explains missing permissions or notification settings and offers a way into the system's
 * app-details screen. The constructors store their flags both in fields and in the fragment
 * arguments. onCreateDialog reads them back from the arguments, so they survive when the fragment
 * is recreated through the no-argument constructor, and builds an AlertDialog from the
 * fragment_message_lacks_permission layout. Each flag set to true hides its row, and
 * notificationPage picks the title text and whether closing finishes the host activity or just
 * dismisses. onResume makes the window transparent and blocks back-key and outside-touch
 * dismissal.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.WelcomeActivity;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class LacksPermissionDialog extends DialogFragment {
    public static final String TAG = "Y";
    private static final String PACKAGE_URI_PREFIX = "package:";
    private static final String NOTIFICATION_NAME = "notification";
    private static final String ARG_MIC = "page_data_mic";
    private static final String ARG_CAMERA = "page_data_camera";
    private static final String ARG_MEDIA = "page_data_media";
    private static final String ARG_NOTIFICATION = "page_data_notification";
    private static final String PERMISSION_KEY = "permission";

    private boolean micLacking = false;
    private boolean cameraLacking = false;
    private boolean mediaLacking = false;
    /**
     * Defaults to true; when the fragment has no arguments it stays true unless notifications are
     * disabled.
     */
    private boolean notificationPage = true;

    public LacksPermissionDialog() {
        LogUtils.debug("LacksPermissionHintDialog open");
    }

    /**
     * notificationPage is always true here, so the notification row is hidden and closing finishes
     * the host activity.
     */
    public LacksPermissionDialog(boolean micLacking, boolean cameraLacking, boolean mediaLacking) {
        this();
        LogUtils.debug("LacksPermissionHintDialog open1");
        this.micLacking = micLacking;
        this.cameraLacking = cameraLacking;
        this.mediaLacking = mediaLacking;
        this.notificationPage = true;

        Bundle args = new Bundle();
        args.putBoolean(ARG_MIC, micLacking);
        args.putBoolean(ARG_CAMERA, cameraLacking);
        args.putBoolean(ARG_MEDIA, mediaLacking);
        args.putBoolean(ARG_NOTIFICATION, notificationPage);
        setArguments(args);
    }

    /**
     * Sets all three permission flags to true, which hides those rows, so only the notification
     * row and the title depend on the argument; passing false shows that row.
     */
    public LacksPermissionDialog(boolean notificationPage) {
        this();
        LogUtils.debug("LacksPermissionHintDialog open2");
        this.notificationPage = notificationPage;
        this.micLacking = true;
        this.cameraLacking = true;
        this.mediaLacking = true;

        Bundle args = new Bundle();
        args.putBoolean(ARG_MIC, micLacking);
        args.putBoolean(ARG_CAMERA, cameraLacking);
        args.putBoolean(ARG_MEDIA, mediaLacking);
        args.putBoolean(ARG_NOTIFICATION, notificationPage);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Missing keys default to false, which shows the row. For example, a Bundle holding
            // only ARG_MIC as true hides just the mic row, and because notificationPage then reads
            // false it also shows the notification row and the second title.
            notificationPage = bundle.getBoolean(ARG_NOTIFICATION, false);
            micLacking = bundle.getBoolean(ARG_MIC, false);
            cameraLacking = bundle.getBoolean(ARG_CAMERA, false);
            mediaLacking = bundle.getBoolean(ARG_MEDIA, false);
        } else {
            // Without arguments, disabled notifications switch to the non-notification page with
            // the three permission rows hidden. With notifications enabled, the field defaults
            // leave notificationPage true and all permission flags false.
            if (!AppUtils.areNotificationsEnabled()) {
                notificationPage = false;
                micLacking = true;
                cameraLacking = true;
                mediaLacking = true;
            }
        }

        LogUtils.debugWithTag("LacksPermissionHintDialog", " page " + notificationPage);

        View root = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_message_lacks_permission, null);

        root.findViewById(R.id.lacks_permission_close_button).setOnClickListener(this::onCloseClicked);

        root.findViewById(R.id.lacks_permission_app_settings_button).setOnClickListener(this::onAppSettingsClicked);

        // A true flag hides its row and a false flag shows it.
        root.findViewById(R.id.lacks_mic_layout).setVisibility(micLacking ? View.GONE : View.VISIBLE);

        root.findViewById(R.id.lacks_camera_layout).setVisibility(cameraLacking ? View.GONE : View.VISIBLE);

        root.findViewById(R.id.lacks_file_app_layout).setVisibility(mediaLacking ? View.GONE : View.VISIBLE);

        root.findViewById(R.id.lacks_push_notification_layout).setVisibility(notificationPage ? View.GONE : View.VISIBLE);

        TextView tvTitle = root.findViewById(R.id.permission_description_main_title);
        // The notification page sets only the main title, while the other mode also fills the
        // second title.
        if (notificationPage) {
            tvTitle.setText(getString(R.string.notification_content_first_launch));
        } else {
            TextView tvTitle2 = root.findViewById(R.id.permission_description_main_title2);
            tvTitle2.setText(getString(R.string.permission_description_body_first_launch));
            tvTitle.setText(getString(R.string.permission_require_description_first_launch));
        }

        Context context = getContext();
        if (null != context) {
            PackageManager pm = context.getPackageManager();
            // Titles come from the system labels for the microphone, camera and storage permission
            // groups. If a group lookup throws, the exception is printed and that title and any
            // after it in the block keep the text from the layout.
            try {
                ((TextView) root.findViewById(R.id.lacks_mic_title)).setText(
                        getString(
                                pm.getPermissionGroupInfo(
                                        Manifest.permission_group.MICROPHONE,
                                        0).labelRes));
                ((TextView) root.findViewById(R.id.lacks_camera_title)).setText(
                        getString(
                                pm.getPermissionGroupInfo(
                                        Manifest.permission_group.CAMERA,
                                        0).labelRes));
                ((TextView) root.findViewById(R.id.lacks_file_app_title)).setText(
                        getString(pm.getPermissionGroupInfo(
                                Manifest.permission_group.STORAGE,
                                0).labelRes));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LacksPermissionDialogStyle);
        builder.setView(root);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Together with the key listener below, this leaves the dialog's own buttons as the
            // only way to close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // Returning true consumes every back-key event; all other keys return false
                    // and are handled normally.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Disable the Back key
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * On the notification page, closing ends the whole host activity rather than only this dialog.
     */
    private void onCloseClicked(View v) {
        if (notificationPage) {
            getActivity().finish();
        } else {
            dismiss();
        }
    }

    /**
     * Dismisses, records a request code on the host when it is a WelcomeActivity, and then opens
     * this app's details page in the system settings.
     */
    private void onAppSettingsClicked(View v) {
        dismiss();

        FragmentActivity activity = getActivity();
        if (activity instanceof WelcomeActivity) {
            ((WelcomeActivity) activity).setRequestCode(1001);
        }

        // The URI is "package:" followed by this app's package name, and FLAG_ACTIVITY_NEW_TASK
        // starts the settings screen in a new task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(PACKAGE_URI_PREFIX + getContext().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }
}
