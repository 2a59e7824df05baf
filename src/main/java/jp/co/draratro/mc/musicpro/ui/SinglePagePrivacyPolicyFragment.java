/*
 * Places the view built by PrivacyPolicyFragment2 inside a full-page layout with a title and a
 * close button. It logs a privacy_policy screen-change event, with the elapsed time, when the page
 * is closed or asked to handle back. The source page id comes from the fragment arguments and
 * stays null when none were set.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.idd.PageNames;

/**
 * This class show Privacy Policy with single view page
 */
public class SinglePagePrivacyPolicyFragment extends PrivacyPolicyFragment2 {
    private String pageId;
    /**
     * Set when the view is created; both analytics events measure from here.
     */
    private long startTimeMillis = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is built first and then placed in this layout's content slot.
        View mainView = super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false, so the fragment manager attaches the returned view.
        View parentView = inflater.inflate(ResourceIds.Mipmap.privacyPolicySinglePage, container, false);
        parentView.setBackgroundColor(parentView.getContext().getColor(ResourceIds.Dimen.singlePageBackground));
        ViewGroup replaceView = parentView.findViewById(ResourceIds.Layout2.privacyPolicyContent);
        replaceView.addView(mainView);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.pageId = bundle.getString(PageNames.FROM_PAGE_KEY);
        }

        View closeBtn = parentView.findViewById(ResourceIds.Layout2.closeButton);
        TextView pageTitle = parentView.findViewById(ResourceIds.Layout2.pageTitle);
        pageTitle.setText(ResourceIds.String.privacyPolicyTitle);
        startTimeMillis = System.currentTimeMillis();
        closeBtn.setOnClickListener(this::onBackClicked);
        return parentView;
    }

    private void onBackClicked(View v) {
        AnalyticsEvents.logScreenChanged("privacy_policy", this.pageId, System.currentTimeMillis() - startTimeMillis);
        // Closing finishes the host activity.
        getActivity().finish();
    }

    @Override
    public boolean shouldHandleBack() {
        // Logs each time it is called, then returns the parent's decision unchanged.
        AnalyticsEvents.logScreenChanged("privacy_policy", this.pageId, System.currentTimeMillis() - startTimeMillis);
        return super.shouldHandleBack();
    }
}
