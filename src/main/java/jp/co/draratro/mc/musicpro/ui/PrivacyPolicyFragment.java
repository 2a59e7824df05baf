/*
 * Shows the privacy policy page and records the user's consent, with a layout that depends on the
 * mode given to the constructor. onAttach, onCreateView and onViewCreated all branch on the mode;
 * the no-argument constructor leaves it null, so none of those branches run. In welcome mode the
 * host activity becomes the result callback and the back key is consumed. The agree button, the
 * disagree button and the checkbox each write the consent setting and start a background send of
 * the agreement log, whose result is only logged.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.BaseFragment;
import jp.co.draratro.mc.musicpro.base.BaseViewModelActivity;
import jp.co.draratro.mc.musicpro.idd.AgreementLogSender;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class PrivacyPolicyFragment extends BaseFragment {

	private static final String TAG = "H2";
	/**
	 * Decides the layout, the callback lookup and the back-key handling; it is null when the
	 * no-argument constructor is used.
	 */
	private PolicyMode mode;
	/**
	 * The host activity, set only in welcome mode and only when the activity implements
	 * ResultCallback; otherwise it is null and the agree and disagree buttons skip notifying the
	 * host.
	 */
	private BaseViewModelActivity.ResultCallback callback;
	private ConstraintLayout rootLayout;
	private EmphasizedClickableTextView policyLinkView;
	private LinearLayout welcomeButtonsLayout;
	private Button agreeButton;
	private Button disagreeButton;
	private LinearLayout menuLayout;
	private CheckBox agreeCheckBox;

	public enum PolicyMode {
		WELCOME,
		MENU
	}

	public PrivacyPolicyFragment() {
	};

	public PrivacyPolicyFragment(PolicyMode type) {
		mode = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_policy_page, container, false);
		bindViews(view);
		// The stored consent is applied before bindListeners attaches the checked-change listener,
		// so restoring it neither fires onAgreeCheckChanged nor sends a log.
		agreeCheckBox.setChecked(SettingsPreferences.getInstance(requireContext()).isCustomerAgreementChecked());
		bindListeners();
		if (mode == PolicyMode.WELCOME) {
			rootLayout.setBackgroundResource(R.color.welcome_background);
			welcomeButtonsLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.GONE);
		} else if (mode == PolicyMode.MENU) {
			rootLayout.setBackgroundResource(R.color.menu_background);
			welcomeButtonsLayout.setVisibility(View.GONE);
			menuLayout.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setLabel("privacy_policy_anyandroid");
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// If the cast fails, the exception is logged and callback stays null.
		if (mode == PolicyMode.WELCOME) {
			try {
				callback = (BaseViewModelActivity.ResultCallback)requireActivity();
			} catch (ClassCastException e) {
				LogUtils.debugWithTag(TAG, "ClassCastException e: " + e);
			}
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Menu mode keeps the default key handling and does not enable edge-to-edge layout.
		if (mode == PolicyMode.MENU) {
			return;
		}
		// The view must be focusable and hold focus for its OnKeyListener to receive key events.
		requireView().setFocusableInTouchMode(true);
		requireView().requestFocus();
		requireView().setOnKeyListener((v, keyCode, event) -> {
			return onKeyBack(v, keyCode, event);
		});
		AppUtils.enableEdgeToEdge(requireView());
	}

	private void bindViews(View view) {
		rootLayout = view.findViewById(R.id.rootLayout);
		policyLinkView = view.findViewById(R.id.policy_link);
		welcomeButtonsLayout = view.findViewById(R.id.welcome_buttons);
		agreeButton = view.findViewById(R.id.agree_button);
		disagreeButton = view.findViewById(R.id.disagree_button);
		menuLayout = view.findViewById(R.id.menu_layout);
		agreeCheckBox = view.findViewById(R.id.agree_checkbox);
	}

	private void bindListeners() {
		policyLinkView.setEmphasizedClickedListener(this::onPolicyLinkClick);
		agreeButton.setOnClickListener(this::onAgreeClick);
		disagreeButton.setOnClickListener(this::onDisagreeClick);
		agreeCheckBox.setOnCheckedChangeListener(this::onAgreeCheckChanged);
	}

	private void onPolicyLinkClick(View viewClicked) {
		// When offline, a network error dialog is shown and no browser is opened.
		if (NetworkUtils.isOffline(AppUtils.getActivity())) {
			ErrorDialogHelper.showErrorDialog(ErrorType.ERROR_NET, getParentFragmentManager());
			return;
		}
		Uri uri = Uri.parse("https://www.vendor.example/privacy-policy/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// The screen change is logged before the browser starts, so the event is sent even
			// when no activity can handle the intent and the resulting exception is only logged.
			AnalyticsEvents.logScreenChanged("privacy_policy_anyandroid",
					"web_privacy_policy_detail_page", System.currentTimeMillis() - resumeTimeMillis);
			requireActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogUtils.error("ActivityNotFoundException e: " + e);
		}
	}

	/**
	 * Stores consent as given and marks the policy as shown, reports the PRIVACY step to the host,
	 * then sends the agreement log; onDisagreeClick does the same with consent false.
	 */
	private void onAgreeClick(View viewClicked) {
		SettingsPreferences.getInstance(requireContext()).setCustomerAgreementChecked(true);
		SettingsPreferences.getInstance(requireContext()).setHasShowPrivacyPolicy(true);
		if (callback != null) {
			callback.onSelected(WelcomeActivity.Step.PRIVACY, "privacy_policy_anyandroid",
					resumeTimeMillis);
		}
		scheduleAgreementLog();
	}

	private void onDisagreeClick(View viewClicked) {
		SettingsPreferences.getInstance(requireContext()).setCustomerAgreementChecked(false);
		SettingsPreferences.getInstance(requireContext()).setHasShowPrivacyPolicy(true);
		if (callback != null) {
			callback.onSelected(WelcomeActivity.Step.PRIVACY, "privacy_policy_anyandroid",
					resumeTimeMillis);
		}
		scheduleAgreementLog();
	}

	/**
	 * Consumes only the release of the back key; the press and all other keys return false and
	 * pass on.
	 */
	private static boolean onKeyBack(View view, int keyCode, KeyEvent event) {
		return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
	}

	/**
	 * Fires on every change of the checkbox in either mode, and each change stores the value and
	 * schedules a separate log send.
	 */
	private void onAgreeCheckChanged(CompoundButton buttonView, boolean isChecked) {
		SettingsPreferences.getInstance(requireContext()).setCustomerAgreementChecked(isChecked);
		scheduleAgreementLog();
	}

	/**
	 * logAgreement runs on a background thread and calls sendAsync with a callback that only
	 * writes the outcome to the debug log.
	 */
	private void scheduleAgreementLog() {
		ThreadHelper.executeBackground(this::logAgreement);
	}

	private void logAgreement() {
		AgreementLogSender sender = new AgreementLogSender();
		sender.sendAsync(new AgreementLogCallback(this));
	}
}
