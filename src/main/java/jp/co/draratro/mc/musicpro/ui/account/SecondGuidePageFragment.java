/*
 * Second page of the free-trial guide, reusing the first page's scroll and hint behaviour while
 * replacing the title, body text and illustration. The body comes from a string array in which two
 * entries are format patterns filled with prices from integer resources. The illustration is
 * hidden, and in landscape the width of the side image area is set from a window-width ratio.
 */
package jp.co.draratro.mc.musicpro.ui.account;

import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class SecondGuidePageFragment extends FreeTrialGuideFragment.GuidePageFragment {
    public static final int FIRST_PRICE_INDEX = 2;
    public static final int SECOND_PRICE_INDEX = 10;

    public SecondGuidePageFragment() {
    }

    public SecondGuidePageFragment(TextView textView, String pageName) {
        super(textView, pageName);
    }

    /**
     * Appends each token in order. Tokens 2 and 10 go through String.format with the matching
     * price passed twice, so a pattern may use it in two placeholders; every other token is copied
     * unchanged. With fewer than 11 tokens the second price is never used. Prices are read through
     * AppUtils.getActivity(), so this static method works without a fragment instance.
     */
    public static SpannableStringBuilder buildFormattedText(SpannableStringBuilder builder, CharSequence[] tokens) {
        int firstPrice = AppUtils.getActivity().getResources().getInteger(ResourceIds.integer.account_info_free_trial_first_prize);
        int secondPrice = AppUtils.getActivity().getResources().getInteger(ResourceIds.integer.account_info_free_trial_second_prize);

        for(int i = 0; i < tokens.length; i++) {
            if (i == FIRST_PRICE_INDEX) {
                builder.append(String.format(tokens[i].toString(), firstPrice, firstPrice));
                continue;
            }
            if (i == SECOND_PRICE_INDEX) {
                builder.append(String.format(tokens[i].toString(), secondPrice, secondPrice));
                continue;
            }
            builder.append(tokens[i]);
        }
        return builder;
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.string.hq_free_trial_menu_title_2;
    }

    @Override
    public void setBodyText(TextView bodyText) {
        String text[] = getResources().getStringArray(ResourceIds.array.X_analytics_free_trial_menu_content_2);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder = buildFormattedText(builder, text);
        // toString drops any spans, so only plain text reaches the view.
        bodyText.setText(builder.toString());
    }

    @Override
    public void setIllustration(ImageView illustration) {
        if (illustration == null) {
            return;
        }
        // The image is hidden in both orientations; only the layout width below depends on
        // landscape.
        illustration.setVisibility(View.GONE);
        FragmentActivity activity = getActivity();
        if (activity != null && AppUtils.isLandscapeActivity(activity)) {
            TypedValue typedValue = new TypedValue();
            getResources().getValue(ResourceIds.dimen.sub_content_image_width_rate, typedValue, true);
            // Width is the window width times the float in sub_content_image_width_rate, truncated
            // to int: for example, 2000 px at 0.4 gives 800. contentView is already set by
            // onCreateView when this runs.
            ViewUtil.setViewWidthIfChanged(contentView.findViewById(ResourceIds.id.sub_content_image_layout), (int) (AppUtils.getWindowWidth() * typedValue.getFloat()));
        }
    }
}
