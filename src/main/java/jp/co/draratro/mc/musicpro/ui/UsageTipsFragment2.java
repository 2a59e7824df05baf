/*
 * Shows a list of usage tips and stacks further pages on top as the user drills down. attachTo
 * adds a page to the parent's fragment manager and hides the parent; closePage removes it and
 * shows the parent again. A tip with sub tips opens another page of this class, and any other tip
 * opens a UsageTipsFragment detail. Each page keeps lastTimestamp, and every transition logs the
 * time since that stamp as a screen change and resets the stamps of both pages involved.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.BaseAlignConstraintLayout;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.data.Notice;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.JsonAssetLoader;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class UsageTipsFragment2 extends CoreFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_USAGE_TIPS = "usageTipsBeans";
    /**
     * Time of this page's last screen change, read when logging how long it was shown; public so
     * child pages can reset it.
     */
    public long lastTimestamp = 0L;
    private static final int GRID_SPAN_COUNT = 2;
    private String title;
    private ArrayList<Notice> tipBeans;
    /**
     * Static, so every instance shares one callback. Only an attach to a parent that is not a page
     * of this class sets it; sub pages leave it. closePage runs it at most once and then clears it.
     */
    private static BackupUiHelper.ResultCallback closeCallback;
    private Fragment parentFragment;
    /**
     * animated decides the refresh in onCreateView and the showOver transition, while
     * withAnimation is passed as the animated flag to sub pages. After attachWithAnimation(p, cb,
     * false, true), a sub page gets animated true and withAnimation false.
     */
    private boolean animated, withAnimation;
    private String pageId;

    public UsageTipsFragment2() {
    }

    /**
     * pageId names this page in screen-change logs; the no-argument constructor leaves it null.
     */
    public UsageTipsFragment2(String aPageId) {
        pageId = aPageId;
    }

    /**
     * The list is stored as a Serializable, so onCreateView reads it back with a cast.
     */
    public static Bundle newArguments(String title, ArrayList<Notice> usageTips) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putSerializable(ARG_USAGE_TIPS, usageTips);
        return bundle;
    }

    private void onBackClicked(View aView) {
        closePage();
    }

    private static class UsageTipsAdapter extends RecyclerView.Adapter<UsageTipsAdapter.TipViewHolder> {
        private final ArrayList<Notice> tipItems;
        private final UsageTipsAdapter.TipClickListener itemClickListener;
        private final Context context;

        public UsageTipsAdapter(Context aContext, ArrayList<Notice> items, UsageTipsAdapter.TipClickListener listener) {
            context = aContext;
            tipItems = items;
            itemClickListener = listener;
        }

        private void onItemClick(int aPosition, View aView) {
            itemClickListener.onTipClick(aPosition);
        }

        @Override
        public void onBindViewHolder(@NonNull TipViewHolder aHolder, final int aPosition) {
            // Title, subtitle and icon are resolved from resource names by JsonAssetLoader.
            Notice usageTip = tipItems.get(aPosition);
            aHolder.titleView.setText(JsonAssetLoader.getResourceId(usageTip.getTitleName(), "string"));
            if (!TextUtils.isEmpty(usageTip.getContentName())) {
                aHolder.subtitleView.setText(JsonAssetLoader.getResourceId(usageTip.getContentName(), "string"));
            } else {
                aHolder.subtitleView.setText("");
            }
            // Visibility follows the text actually set, so an empty subtitle takes no space.
            aHolder.subtitleView.setVisibility(TextUtils.isEmpty(aHolder.subtitleView.getText()) ? View.GONE : View.VISIBLE);
            aHolder.iconView.setImageResource(JsonAssetLoader.getResourceId(usageTip.getImageName(), "drawable"));
            // The listener captures the bound position, so a click reports that index to
            // onTipItemClicked.
            aHolder.itemView.setOnClickListener(aView -> onItemClick(aPosition, aView));

            // Once laid out, cap overflowing subtitles at the visible line count with an ellipsis.
            aHolder.subtitleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Example: a subtitle laid out to show 3 lines that needs more gets maxLines 3
                    // and an end ellipsis.
                    if (ViewUtil.isTextOverflowing(aHolder.subtitleView)) {
                        aHolder.subtitleView.setMaxLines(ViewUtil.getVisibleLineCount(aHolder.subtitleView));
                        aHolder.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    // Removing itself here makes the check run once per bind, on the first layout
                    // after it.
                    aHolder.subtitleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        @NonNull
        @Override
        public TipViewHolder onCreateViewHolder(@NonNull ViewGroup aParent, int aViewType) {
            return new TipViewHolder(LayoutInflater.from(context).inflate(R.layout.A0, aParent, false));
        }

        @Override
        public int getItemCount() {
            return tipItems.size();
        }

        private static class TipViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView subtitleView;
            private final ImageView iconView;

            public TipViewHolder(@NonNull View aItemView) {
                super(aItemView);
                titleView = aItemView.findViewById(R.id.kb);
                subtitleView = aItemView.findViewById(R.id.B0);
                iconView = aItemView.findViewById(R.id.S3);
            }
        }

        public interface TipClickListener {
            void onTipClick(int aPosition);
        }
    }

    private void logUsageTip(Notice tip) {
        AnalyticsEvents.logHelpContentOpened(requireContext(), tip.getIddCode());
    }
    private void onTipItemClicked(int aPosition) {
        Notice usageTip = tipBeans.get(aPosition);
        // Only a non-empty sub tip list opens a nested list page; a null or empty list opens the
        // detail page.
        if (usageTip.getSubUsageTips() != null && usageTip.getSubUsageTips().size() > 0) {
            String title = getString(JsonAssetLoader.getResourceId(usageTip.getTitleName(), "string"));
            // String concatenation gives a page id ending in null when the tip has no idd code.
            UsageTipsFragment2 subPage = new UsageTipsFragment2("menu_use_tips_sub_page" + usageTip.getIddCode());
            subPage.setArguments(UsageTipsFragment2.newArguments(title, usageTip.getSubUsageTips()));
            // attachTo logs the screen change and restarts both clocks itself. The null callback
            // leaves the shared close callback in place.
            subPage.attachTo(this,null, withAnimation);
        } else {
            // The detail page is shown over this one, so the log and both clock resets happen here
            // rather than in attachTo.
            AnalyticsEvents.logScreenChanged(this.getPageId(), "menu_use_tips_sub_page" + usageTip.getIddCode(), System.currentTimeMillis() - lastTimestamp);
            lastTimestamp = System.currentTimeMillis();
            if (parentFragment instanceof UsageTipsFragment2){
                ((UsageTipsFragment2) parentFragment).lastTimestamp = System.currentTimeMillis();
            }
            UsageTipsFragment usageTipsFragment = new UsageTipsFragment("menu_use_tips_sub_page" + usageTip.getIddCode());
            usageTipsFragment.setArguments(UsageTipsFragment.createArguments(usageTip));
            usageTipsFragment.showOver(this, animated);
        }
        // The help-content event goes through the task executor and is skipped for tips without an
        // idd code.
        if (usageTip.getIddCode() != null) {
            TaskExecutor.getInstance().execute(() -> {
                this.logUsageTip(usageTip);
            });
        }
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Logs the move to the parent page, or to the main page when the parent is not of this class,
     * before building the removal.
     */
    public void closePage() {
        if (parentFragment instanceof UsageTipsFragment2){
            AnalyticsEvents.logScreenChanged(getPageId(), ((UsageTipsFragment2) (parentFragment)).getPageId(), System.currentTimeMillis() - lastTimestamp);
            ((UsageTipsFragment2) parentFragment).lastTimestamp = System.currentTimeMillis();
        } else {
            AnalyticsEvents.logScreenChanged(getPageId(), "menu_main_page", System.currentTimeMillis() - lastTimestamp);
        }
        lastTimestamp = System.currentTimeMillis();
        FragmentTransaction transaction = getParentFragmentManager()
                .beginTransaction()
                .remove(this);
        // parentFragment is null if attachTo never ran, as on a restored instance; then nothing is
        // shown.
        if (parentFragment != null) {
            transaction.show(parentFragment);
        }
        // Only a root page runs the shared callback, with true, and clears it so a later close
        // cannot run it again.
        if (closeCallback != null && !(parentFragment instanceof UsageTipsFragment2)) {
            closeCallback.onResult(true);
            closeCallback = null;
        }
        transaction.commit();
    }

    /**
     * Adds this page to R.id.fragmentContainer of the parent's fragment manager and hides the
     * parent in one transaction.
     */
    public void attachTo(Fragment parent, BackupUiHelper.ResultCallback onCloseCallback, boolean animatedTransition) {
        parentFragment = parent;
        // A nested page keeps the shared callback, so the root page's callback waits for the root
        // to close.
        if (!(parent instanceof UsageTipsFragment2)) {
            closeCallback = onCloseCallback;
        }
        animated = animatedTransition;
        FragmentTransaction transaction = parent.getParentFragmentManager()
                .beginTransaction();
        transaction.add(R.id.fragmentContainer, this);
        transaction.hide(parent);
        transaction.show(this)
                .commit();
        // Logs how long the parent page was shown before this one opened; a parent of another
        // class gets no log here.
        if (parentFragment instanceof UsageTipsFragment2){
            AnalyticsEvents.logScreenChanged(((UsageTipsFragment2) (parentFragment)).getPageId(), getPageId(), System.currentTimeMillis() - ((UsageTipsFragment2) (parentFragment)).lastTimestamp);
            ((UsageTipsFragment2) parentFragment).lastTimestamp = System.currentTimeMillis();
        }
        lastTimestamp = System.currentTimeMillis();
    }

    /**
     * Stores withAnimation first so that it is set before attachTo adds the page.
     */
    public void attachWithAnimation(Fragment parent, BackupUiHelper.ResultCallback onCloseCallback, boolean animatedTransition, boolean withAnimation) {
        this.withAnimation = withAnimation;
        attachTo(parent, onCloseCallback, animatedTransition);
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        // A restored page closes itself at once, while the view below is still built.
        if (aSavedInstanceState != null) {
            closePage();
        }
        View rootView = aInflater.inflate(R.layout.j0, aContainer, false);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(ARG_TITLE);
            tipBeans = (ArrayList<Notice>) args.getSerializable(ARG_USAGE_TIPS);
            // Arguments without a list fall back to the tips loaded by JsonAssetLoader.
            if (tipBeans == null) {
                tipBeans = JsonAssetLoader.loadUsageTips();
            }
        }
        BaseAlignConstraintLayout rootLayout = rootView.findViewById(R.id.x);
        // The layout refresh runs only for a page attached without animation.
        if (!animated) {
            rootLayout.refresh(animated);
        }
        TextView titleView = rootView.findViewById(R.id.C3);
        RecyclerView tipList = rootView.findViewById(R.id.Yc);

        rootView.findViewById(R.id.A3).setOnClickListener(aView -> onBackClicked(aView));

        titleView.setText(title);

        if (AppUtils.isTablet(requireActivity())) {
            tipList.setLayoutManager(new GridLayoutManager(requireContext(), GRID_SPAN_COUNT));
        } else {
            tipList.setLayoutManager(new LinearLayoutManager(requireContext()));
        }

        tipList.setAdapter(new UsageTipsAdapter(requireContext(), tipBeans, aPosition -> onTipItemClicked(aPosition)));

        return rootView;
    }
}
