/*
 * Shows a two-button rating prompt inflated from a layout. Either button clears the
 * new-version-show flag in PreferenceStore and dismisses the dialog, and the rate button then
 * opens this app's store listing by package name. The dialog is resized from dimension resources
 * on every resume.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;

/**
 * Dialog to prompt user to rate the app
 */
public class RateAppDialog extends BaseDialog {
  public static final String TAG = "R0";
  public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=";

  /**
   * The flag is cleared before the store is opened, so the prompt counts as handled even if no
   * activity is available to launch it.
   */
  private void onRateClick(PreferenceStore preferenceStore, View v) {
    preferenceStore.setNewVersionShowNeeded(false);
    dismiss();
    openStoreListing();
  }

  private void onLaterClick(PreferenceStore preferenceStore, View v) {
    preferenceStore.setNewVersionShowNeeded(false);
    dismiss();
  }

  /**
   * Opens this app's Play Store listing page
   */
  private void openStoreListing() {
    // The listing address is the fixed prefix plus this app's package name; NEW_TASK lets the
    // store start in its own task.
    Uri uri = Uri.parse(PLAY_STORE_URL + getContext().getPackageName());
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(uri);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // After dismissal the fragment may already be detached, in which case getActivity returns null
    // and nothing is launched.
    Activity activity = getActivity();
    if (activity != null) {
      activity.startActivity(intent);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View layout = inflater.inflate(R.layout.layout_dialog_rate_app, null);
    // One PreferenceStore is created per dialog creation and captured by both button listeners.
    PreferenceStore preferenceStore = new PreferenceStore(getActivity());

    layout.findViewById(R.id.rate_now_button).setOnClickListener(v -> onRateClick(preferenceStore, v));
    layout.findViewById(R.id.rate_later_button).setOnClickListener(v -> onLaterClick(preferenceStore, v));

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
    builder.setView(layout);

    return builder.create();
  }

  @Override
  public void onResume() {
    // The size is reapplied on each resume, so it is restored whenever the dialog comes back to
    // the foreground.
    super.onResume();
    setSizeFromResources(R.dimen.rate_dialog_width, R.dimen.rate_dialog_height, true);
  }
}
