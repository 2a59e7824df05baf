/*
 * Shows the agreement step of the welcome flow. The done button is enabled only while both the
 * privacy-policy-read and agreement checkboxes are ticked. Agreeing stores two acceptance
 * preferences and reports the PROTOCOL step to the host activity, which must implement
 * ResultCallback. The EULA link opens a browser, and the privacy policy link opens a
 * PrivacyPolicyHelper panel inside this view when online. Analytics durations are measured from
 * resumeTimeMillis. The crash report opt-in is kept as a string preference and reset to "false"
 * each time the view is built. setLimitedMode must be called before the view is created to have
 * any effect.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseFragment;
import jp.co.draratro.mc.musicpro.base.BaseViewModelActivity;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;

public class ProtocolFragment extends BaseFragment {

    /**
     * Cast from the host activity in onAttach, so a host that does not implement ResultCallback
     * throws ClassCastException there.
     */
    private BaseViewModelActivity.ResultCallback listener;

    private boolean isLimitedMode;

    public void setLimitedMode(boolean limitedMode) {
        this.isLimitedMode = limitedMode;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        listener = (BaseViewModelActivity.ResultCallback) requireActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View protocolView = inflater.inflate(ResourceIds.Mipmap.fragmentProtocol, container, false);

        CheckBox readPrivacyPolicyCheckbox = protocolView.findViewById(ResourceIds.Layout2.readPrivacyPolicyCheckbox);
        CheckBox protocolAgreeCheckbox = protocolView.findViewById(ResourceIds.Layout2.protocolAgreeCheckbox);
        CheckBox crashReportCheckbox = protocolView.findViewById(ResourceIds.Layout2.crashReportCheckbox);
        TextView protocolTitleTextView = protocolView.findViewById(ResourceIds.Layout2.protocolTitle);
        TextView crashReportLearnMore = protocolView.findViewById(ResourceIds.Layout2.crashReportLearnMore);
        // Limited mode hides the crash report section and the title, empties the privacy link
        // text, and swaps in the EULA notice text.
        if (isLimitedMode) {
            ((LinearLayout) protocolView.findViewById(ResourceIds.Layout2.crashReportLayout)).setVisibility(View.GONE);
            protocolTitleTextView.setVisibility(View.GONE);
            ((EmphasizedClickableTextView) protocolView.findViewById(ResourceIds.Layout2.privacyPolicyLink)).setText("");
            ((EmphasizedClickableTextView) protocolView.findViewById(ResourceIds.Layout2.eulaLink)).setText(ResourceIds.String.eulaNotice);
            LogUtils.debug("HighQualityClose remove crash report menu");
        }
        // The text is set in both modes, so a hidden title still carries it.
        protocolTitleTextView.setText(ResourceIds.String.protocolTitle);
        // The learn-more link and the crash note are hidden in every mode.
        crashReportLearnMore.setVisibility(View.GONE);

        protocolView.findViewById(ResourceIds.Layout2.crashReportNote).setVisibility(View.GONE);
        Button doneButton = protocolView.findViewById(ResourceIds.Layout2.protocolDone);

        // Each listener combines its own new state with the other box's current state, so the
        // button is enabled only when both are checked. For example, agree already checked plus
        // read now checked gives true && true, and unchecking either box disables it again.
        readPrivacyPolicyCheckbox.setOnCheckedChangeListener((compoundButton, b) ->
                setButtonEnabled(doneButton, protocolAgreeCheckbox, compoundButton, b));
        protocolAgreeCheckbox.setOnCheckedChangeListener((compoundButton, b) ->
                updateButtonEnabled(doneButton, readPrivacyPolicyCheckbox, compoundButton, b));
        // Resets the opt-in before the listener is attached. Afterwards the listener writes "true"
        // or "false" through String.valueOf.
        PreferenceStore.putString("PREFERENCE_CRASH_REPORT", "false");
        crashReportCheckbox.setOnCheckedChangeListener((compoundButton, b) ->
                saveCrashReportPref(compoundButton, b));

        protocolView.findViewById(ResourceIds.Layout2.protocolClose).setOnClickListener(this::onCloseClicked);
        doneButton.setOnClickListener(this::onAgreeClicked);
        ((EmphasizedClickableTextView) protocolView.findViewById(ResourceIds.Layout2.eulaLink)).setEmphasizedClickedListener(this::openEulaPage);
        // When privacy policy is not supported, the link is hidden and gets no listener.
        if (AppUtils.isPrivacyPolicySupported()) {
            ((EmphasizedClickableTextView) protocolView.findViewById(ResourceIds.Layout2.privacyPolicyLink))
                    .setEmphasizedClickedListener((view) -> openPrivacyPolicy(protocolView, view));
        } else {
            protocolView.findViewById(ResourceIds.Layout2.privacyPolicyLink).setVisibility(View.GONE);
        }

        return protocolView;
    }

    private static void setButtonEnabled(Button button, CheckBox protocolAgreeCheckbox, CompoundButton compoundButton, boolean b) {
        button.setEnabled(b && protocolAgreeCheckbox.isChecked());
    }

    private static void updateButtonEnabled(Button button, CheckBox readPrivacyPolicyCheckbox, CompoundButton compoundButton, boolean b) {
        button.setEnabled(b && readPrivacyPolicyCheckbox.isChecked());
    }

    private static void saveCrashReportPref(CompoundButton compoundButton, boolean b) {
        PreferenceStore.putString("PREFERENCE_CRASH_REPORT", String.valueOf(b));
    }

    @Override
    public void onResume() {
        super.onResume();
        setLabel("license_page");
    }

    private void onCloseClicked(View theView) {
        // Close finishes the whole host activity, not just this fragment.
        getActivity().finish();
    }

    /**
     * Both preferences are written before the host is notified; elapsed time is passed as
     * resumeTimeMillis for the host to use.
     */
    private void onAgreeClicked(View theView) {
        new PreferenceStore(getContext()).setSignProtocolAccepted();
        PreferenceStore.putString("PreferredHasShowProtocol", "true");

        // Notify callback.
        if (listener != null)
            listener.onSelected(WelcomeActivity.Step.PROTOCOL, "license_page", resumeTimeMillis);
    }

    private void openEulaPage(View theView) {
        Uri uri = Uri.parse("https://www.vendor.example/eula/");
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // Logged before startActivity, so the event is recorded even when no browser exists
            // and the exception is caught.
            AnalyticsEvents.logScreenChanged("license_page", "web_end_user_license_agreement_detail_page",
                System.currentTimeMillis() - resumeTimeMillis);
            requireActivity().startActivity(intentBrowser);
        } catch (ActivityNotFoundException e) {
            LogUtils.error("ProtocolFragment.showTermsView " + e);
        }
    }

    /**
     * The error text is not used; any panel error shows the network error dialog.
     */
    private void showNetworkError(String error) {
        ErrorDialogHelper.showErrorDialog(ErrorType.ERROR_NET, getParentFragmentManager());
    }

    private void openPrivacyPolicy(View theView, View openPrivacyPolicyLink) {
        // When offline, only the network error dialog appears and no panel is shown.
        if(NetworkUtils.isOffline(AppUtils.getActivity())) {
            ErrorDialogHelper.showErrorDialog(ErrorType.ERROR_NET, getParentFragmentManager());
        } else {
            AnalyticsEvents.logScreenChanged("license_page", "privacy_policy",
                System.currentTimeMillis() - resumeTimeMillis);
            // The panel is inflated into this fragment's root view, which PrivacyPolicyHelper
            // requires to be a ConstraintLayout. The null callback means accepting only removes
            // the panel and stores the version, and "license_page" enables the removal analytics.
            PrivacyPolicyHelper.showPrivacyPolicyFrom((AppCompatActivity) AppUtils.getActivity(),
            null, this::showNetworkError, theView,
            false, PrivacyPolicyFragment2.LayoutMode.NARROW, "license_page");

        }
    }
}
