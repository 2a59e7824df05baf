/*
 * Static helpers for the backup screens. Both purchase notifiers report true to a non-null
 * callback without looking at the status, and the reset methods and notifyCountNoopD do nothing.
 * getColumnCount reads the folder column count from an integer resource, and bindCount writes the
 * formatted count into the view's track count text.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.view.View;
import android.widget.TextView;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.billing.PaymentStatus;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class BackupUiHelper {

	public interface ResultCallback {
		void onResult(boolean success);
	}

	public static void notifyPurchaseA(PaymentStatus status, ResultCallback callback) {
		if (callback != null) {
			callback.onResult(true);
		}
	}

	public static void notifyPurchaseB(PaymentStatus status, ResultCallback callback) {
		if (callback != null) {
			callback.onResult(true);
		}
	}

	public static void resetSelectionA() {
	}

	public static void resetSelectionB() {
	}

	public static void resetSelectionC() {
	}

	public static int getColumnCount() {
		return AppUtils.getResources().getInteger(R.integer.folder_layout_columns);
	}

	public static void bindCount(View view, int count, long id) {
		TextView textView = view.findViewById(R.id.track_count_text);
		textView.setText(AppUtils.getFormattedString(R.string.track_count_format, count));
	}

	public static void notifyCountNoopD(View view, int profileId) {
	}
}
