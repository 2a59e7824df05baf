/*
 * Shows one usage tip, read from a serialized Notice in the fragment arguments, laid over another
 * fragment in the same container. showOver adds this fragment, hides the source and records the
 * open time. dismiss removes it, shows the source again and logs how long the tip was open against
 * the source's page id. onCreateView resolves the Notice's title, optional image and detail
 * entries from resource names through JsonAssetLoader. It formats each detail with its format
 * values and appends either a clickable link item or a plain text item to the content list, and
 * link clicks open the detail's URL.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseAlignConstraintLayout;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.data.Notice;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.JsonAssetLoader;

public class UsageTipsFragment extends CoreFragment {

    /**
     * Wall-clock time set by showOver; dismiss subtracts it from the current time to get the
     * duration it logs. It stays 0 if showOver was never called.
     */
    private long openTimeMillis = 0;
    /**
     * Argument key under which createArguments stores the Notice and onCreateView reads it back.
     */
    private static final String usageTipsKey = "usageTipsBean";
    /**
     * Set only by the one-argument constructor; with the no-argument constructor it stays null and
     * getPageId returns null.
     */
    private String pageId;
    private Notice usageTipsBean;
    /**
     * Fragment hidden by showOver; dismiss shows it again, casts it to UsageTipsFragment2 to read
     * its page id and stamps its lastTimestamp.
     */
    private Fragment sourceFragment;
    /**
     * When false, onCreateView calls refresh(false) on the align layout; when true that call is
     * skipped.
     */
    private boolean animate;

    public UsageTipsFragment() {

    }

    public UsageTipsFragment(String pId) {
        pageId = pId;
    }

    /**
     * Packs the Notice as a Serializable into a new Bundle, to be set as this fragment's arguments
     * before its view is created.
     */
    public static Bundle createArguments(Notice notice) {
        Bundle b = new Bundle();
        b.putSerializable(usageTipsKey, notice);
        return b;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onDoneClick(View view) {
        dismiss();
    }

    /**
     * Used for link items whose URL is shown underlined in the text; like onLinkClick it opens the
     * detail's URL.
     */
    private void onUnderlinedLinkClick(Notice.Detail detail, View view) {
        openUrl(requireActivity(), detail.getUrl());
    }

    private void onLinkClick(Notice.Detail detail, View view) {
        openUrl(requireActivity(), detail.getUrl());
    }

    /**
     * Fires a generic ACTION_VIEW intent for the parsed URI and leaves the choice of handling app
     * to the system; if no activity can handle it, startActivity throws ActivityNotFoundException.
     */
    private void openUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    public String getPageId(){
        return pageId;
    }

    /**
     * Removes this fragment and, if it was opened with showOver, shows the source in the same
     * transaction. The event goes from this page id to the source's page id with the elapsed
     * milliseconds, and the source's lastTimestamp is set to now so its own timing restarts at the
     * return.
     */
    public void dismiss() {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction().remove(this);

        if (sourceFragment != null) {
            transaction.show(sourceFragment);
            AnalyticsEvents.logScreenChanged(getPageId(), ((UsageTipsFragment2)sourceFragment).getPageId(), (System.currentTimeMillis() - openTimeMillis));
            ((UsageTipsFragment2)sourceFragment).lastTimestamp = System.currentTimeMillis();
        }
        transaction.commit();
    }

    /**
     * The source and animation flag are stored before the transaction so dismiss and onCreateView
     * can use them. One committed transaction adds this fragment to fragmentContainer, hides the
     * source and shows this fragment.
     */
    public void showOver(Fragment source, boolean animated){
        sourceFragment = source;
        animate = animated;
        FragmentManager fragmentManager = source.getParentFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(ResourceIds.Layout2.fragmentContainer, this);
            transaction.hide(source);
            transaction.show(this).commit();
        }
        openTimeMillis = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Close the tips when recreated from a saved state.
            dismiss();
        }

        // The view is inflated even when a dismiss was just requested, so a recreated instance
        // still returns a view.
        View view = inflater.inflate(ResourceIds.Mipmap.fragmentUsageTips, container, false);
        Bundle args = getArguments();
        if (args != null) {
            usageTipsBean = (Notice) args.getSerializable(usageTipsKey);
        }
        // Without a Notice the bare layout is returned, with no texts, image or detail items
        // filled in.
        if (usageTipsBean == null) {
            return view;
        }
        BaseAlignConstraintLayout baseAlignConstraintLayout = view.findViewById(ResourceIds.Layout2.alignLayout);
        if (!animate && baseAlignConstraintLayout != null) {
            baseAlignConstraintLayout.refresh(animate);
        }
        TextView tipsName = view.findViewById(ResourceIds.Layout2.tipsName);
        TextView tipsTitle = view.findViewById(ResourceIds.Layout2.tipsTitle);
        LinearLayout content = view.findViewById(ResourceIds.Layout2.tipsContent);
        ImageView detailImage = view.findViewById(ResourceIds.Layout2.tipsImage);
        // Both buttons end in dismiss, so closing and finishing the tip behave the same.
        view.findViewById(ResourceIds.Layout2.closeButton).setOnClickListener(this::onCloseClick);
        view.findViewById(ResourceIds.Layout2.doneButton).setOnClickListener(this::onDoneClick);

        // read texts from string resources by their names
        int resId = JsonAssetLoader.getResourceId(usageTipsBean.getTitleName(), "string");
        // One string resource feeds both the name and the title view; the title view may be hidden
        // below when the Notice asks for it.
        tipsName.setText(resId);
        tipsTitle.setText(resId);

        if (usageTipsBean.hasDetailImage()) {
            int imageResId = JsonAssetLoader.getResourceId(usageTipsBean.getImageName(), "drawable");
            detailImage.setImageResource(imageResId);
        } else {
            // GONE rather than an empty image, so the view takes no space in the layout.
            detailImage.setVisibility(View.GONE);
        }

        if (usageTipsBean.isTitleHidden()) {
            tipsTitle.setVisibility(View.GONE);
        }

        // Each detail becomes one child of the content list, in list order; the index i decides
        // below whether a top margin is set.
        if (usageTipsBean.getDetails() != null && usageTipsBean.getDetails().size() > 0) {
            for (int i = 0; i < usageTipsBean.getDetails().size(); ++i) {
                Notice.Detail detail = usageTipsBean.getDetails().get(i);
                CharSequence contentName = null;

                // contentName is either one resource name or a list of names. A list's texts are
                // joined in order with no separator, e.g. names a and b give text(a) followed by
                // text(b). Any other type leaves contentName null and the detail is skipped.
                if (detail.getContentName() instanceof String) {
                    contentName = getText(JsonAssetLoader.getResourceId((String)detail.getContentName(), "string"));
                } else if (detail.getContentName() instanceof ArrayList) {
                    ArrayList<String> list = (ArrayList<String>) detail.getContentName();
                    StringBuilder sb = new StringBuilder();
                    for (String str: list) {
                        sb.append(getText(JsonAssetLoader.getResourceId(str, "string")));
                    }
                    contentName = sb;
                }
                if (contentName != null) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder();

                    // With format values, contentName serves as a String.format pattern and the
                    // values fill its placeholders in order.
                    if (detail.getFormatValue() != null && detail.getFormatValue().size() > 0) {
                        int sz = detail.getFormatValue().size();
                        Object[] flist = new Object[sz];
                        for (int j =0; j<sz; j++) {
                            Object obj = detail.getFormatValue().get(j);
                            if (obj instanceof String) {
                                // A string value is first looked up as a string resource; if that
                                // throws, the same name is retried as an integer resource.
                                try {
                                    flist[j] = getString(JsonAssetLoader.getResourceId((String) obj, "string"));
                                } catch (Exception ex) {
                                    flist[j] = getResources().getInteger(JsonAssetLoader.getResourceId((String) obj, "integer"));
                                }
                            } else if (obj instanceof Double) {
                                double d = (double)obj;
                                if (Notice.isWholeNumber(d)) {
                                    flist[j] = (int) d;
                                } else {
                                    flist[j] = obj;
                                }
                            } else {
                                flist[j] = obj;
                            }
                        }
                        // String.format here uses the default locale for number formatting.
                        String text = String.format(contentName.toString(), flist);
                        ssb.append(text);
                    } else {
                        ssb.append(contentName);
                    }

                    // add contentName to the screen
                    if (detail.getContentType() == 2) {
                        EmphasizedClickableTextView detailView = (EmphasizedClickableTextView) inflater.inflate(ResourceIds.Mipmap.usageTipsLinkItem, content, false);
                        if (detail.isShowUrl()) {
                            // The URL goes on a new line wrapped in <u> tags, and the builder is
                            // passed as a String; how the tags are rendered is up to
                            // EmphasizedClickableTextView.
                            ssb.append("\n<u>").append(detail.getUrl()).append("</u>");
                            detailView.setTextWithClickListener(ssb.toString(), clickedView -> onUnderlinedLinkClick(detail, clickedView));
                        } else {
                            detailView.setTextWithClickListener(ssb, clickedView -> onLinkClick(detail, clickedView));
                        }
                        content.addView(detailView);
                    } else {
                        TextView detailView = (TextView) inflater.inflate(ResourceIds.Mipmap.usageTipsTextItem, content, false);
                        detailView.setText(ssb);
                        content.addView(detailView);

                        // general margin setting
                        if (i != 0) {
                            // The first item keeps its layout margin. In landscape only type 1
                            // gets the heading margin and other types keep the layout's own. In
                            // portrait type 1 gets the heading margin and every other type gets
                            // the line margin.
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) detailView.getLayoutParams();
                            if (AppUtils.isLandscapeContext(requireActivity())) {
                                if (detail.getContentType() == 1) {
                                    lp.topMargin = getResources().getDimensionPixelSize(ResourceIds.Drawable2.usageTipsH2MarginLandscape);
                                }
                            } else {
                                if (detail.getContentType() == 1) {
                                    lp.topMargin = getResources().getDimensionPixelSize(ResourceIds.Drawable2.usageTipsH2Margin);
                                } else {
                                    lp.topMargin = getResources().getDimensionPixelSize(ResourceIds.Drawable2.usageTipsLineMargin);
                                }
                            }
                            // Setting the params again makes the view request a new layout with
                            // the changed top margin.
                            detailView.setLayoutParams(lp);
                        }
                    }
                }
            }
        }
        return view;
    }

}
