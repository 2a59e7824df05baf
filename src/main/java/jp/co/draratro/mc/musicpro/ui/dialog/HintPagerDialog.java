/*
 * Shows one-time hint pages in a pager dialog, one page per HintItem, each with an image, an
 * optional label and one or more text lines. The static show methods choose the items for a screen
 * and call showHintOnce. If the user has opted out of a suppressible hint, it shows nothing. If
 * the preference key already holds a value, it only runs the callback. Otherwise it records the
 * key and shows the dialog. The items travel as an ArrayList in the dialog arguments, and each
 * becomes a HintPageFragment carrying its item in its own arguments. The dismiss callback runs
 * through PagerDialog's listener when Cancel or Finish is pressed.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class HintPagerDialog extends PagerDialog {
    public static final String DATA_KEY = "KEY_DATA";

    public static final String SHOW_VOCAL_PIANO_KEY = "showVocalPiano";
    public static final String SHOW_VOCAL_GUITAR_KEY = "showVocalGuitar";
    public static final String SHOW_VOCAL_KEY = "showVocal";
    public static final String SHOW_MONITOR_KEY = "showMonitor";
    private ArrayList<HintItem> items;

    static void setDontShowAgain(boolean dontShowAgain) {
        HintPagerDialog.dontShowAgain = dontShowAgain;
    }

    /**
     * Process-wide opt-out flag, set by the checkbox on suppressible pages; it is held only in
     * memory, not in PreferenceStore.
     */
    private static boolean dontShowAgain;

    private static void showHintOnce(Fragment fragment, String preferenceKey, Runnable onDismiss, HintItem... items) {
        // Nothing is shown once the user opted out of a suppressible hint
        for (HintItem item : items) {
            // When the opt-out flag stops the hint, onDismiss is not run.
            if (item.suppressible && dontShowAgain) {
                return;
            }
        }
        // Already shown for this key: go straight on to the callback
        if (PreferenceStore.getString(preferenceKey, "").length() > 0) {
            if (onDismiss != null) {
                onDismiss.run();
            }
            return;
        }
        // The key is stored as its own value before the dialog appears, so the hint counts as
        // shown even if the dialog never completes.
        PreferenceStore.putString(preferenceKey, preferenceKey);
        HintPagerDialog dialog = new HintPagerDialog();
        // Copied into an ArrayList, which is Serializable and can be stored in the arguments
        // bundle.
        ArrayList<HintItem> list = new ArrayList(Arrays.asList(items));
        dialog.setDismissListener(new DismissListener() {
            @Override
            public void onDismiss() {
                if (onDismiss != null) {
                    onDismiss.run();
                }
            }
        });
        dialog.setItems(list);
        dialog.showFromFragment(fragment);
    }

    public static void showMonitorHint(Fragment fragment) {
        if (AppUtils.isMusicProExclusive()) {
            showHintOnce(fragment, SHOW_MONITOR_KEY, null, new HintItem(false, ResourceIds.Drawable.hint_monitor, 0, ResourceIds.Strings.hint_monitor_exclusive));
        } else {
            // The exclusive variant has one text line; the other has three, which HintPageFragment
            // joins with line breaks.
            showHintOnce(fragment, SHOW_MONITOR_KEY, null, new HintItem(false, ResourceIds.Drawable.hint_monitor, 0, ResourceIds.Strings.hint_monitor, ResourceIds.Strings.hint_monitor_line2, ResourceIds.Strings.hint_monitor_line3));
        }
    }

    public static void showTrackHints(Fragment fragment) {
        ProjectManager.getInstanceForContext(AppUtils.getAppContext()).markVideoRecMethod();
        // Three pages: only the first is suppressible and has a title, so the don't-show-again
        // checkbox appears only on that page.
        showHintOnce(fragment, null, null, new HintItem(true, ResourceIds.Drawable.hint_track, ResourceIds.Strings.hint_track_title, ResourceIds.Strings.hint_track, ResourceIds.Strings.hint_track_line2),
                new HintItem(false, ResourceIds.Drawable.hint_track_tips, 0, ResourceIds.Strings.hint_track_tip_line1, ResourceIds.Strings.hint_track_tip_line2),
                new HintItem(false, ResourceIds.Drawable.hint_track_tips, 0, ResourceIds.Strings.hint_shared_tip));
    }

    public static void showVocalHint(Fragment fragment, Runnable onDismiss) {
        showHintOnce(fragment, SHOW_VOCAL_KEY, onDismiss, new HintItem(false, ResourceIds.Drawable.hint_vocal, 0, ResourceIds.Strings.hint_vocal));
    }

    public static void showVocalGuitarHint(Fragment fragment, Runnable onDismiss) {
        // When isHighQualityHidden is true, only the guitar page is shown; otherwise a second page
        // with the shared tip follows.
        if (MusicProApp.isHighQualityHidden()) {
            showHintOnce(fragment, SHOW_VOCAL_GUITAR_KEY, onDismiss, new HintItem(false, ResourceIds.Drawable.hint_vocal_guitar, 0, ResourceIds.Strings.hint_vocal_guitar));
        } else {
            showHintOnce(fragment, SHOW_VOCAL_GUITAR_KEY, onDismiss, new HintItem(false, ResourceIds.Drawable.hint_vocal_guitar, 0, ResourceIds.Strings.hint_vocal_guitar), new HintItem(false, ResourceIds.Drawable.hint_vocal_guitar, 0, ResourceIds.Strings.hint_shared_tip));
        }
    }

    public static void showVocalPianoHint(Fragment fragment, Runnable onDismiss) {
        if (MusicProApp.isHighQualityHidden()) {
            showHintOnce(fragment, SHOW_VOCAL_PIANO_KEY, onDismiss, new HintItem(false, ResourceIds.Drawable.hint_vocal_piano, 0, ResourceIds.Strings.hint_vocal_piano));
        } else {
            showHintOnce(fragment, SHOW_VOCAL_PIANO_KEY, onDismiss, new HintItem(false, ResourceIds.Drawable.hint_vocal_piano, 0, ResourceIds.Strings.hint_vocal_piano), new HintItem(false, ResourceIds.Drawable.hint_vocal_piano, 0, ResourceIds.Strings.hint_shared_tip));
        }
    }

    @Override
    public List<Fragment> createPageFragments() {
        items = new ArrayList<>();
        // Reads back the list stored by setItems; items.getClass() is ArrayList.class, which
        // matches the stored type.
        items.addAll(getArgument(DATA_KEY, items.getClass(), null));
        List<Fragment> fragments = new ArrayList<>();
        for (HintItem item : items) {
            HintPageFragment fragment = new HintPageFragment();
            fragment.setHintItem(item);
            fragments.add(fragment);
        }
        return fragments;
    }

    public void setItems(ArrayList<HintItem> items) {
        withArgument(DATA_KEY, items);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back presses and outside touches cannot close the dialog, so it closes through the
        // pager's Cancel or Finish buttons, which fire the dismiss listener.
        requireDialog().setCanceledOnTouchOutside(false);
        requireDialog().setCancelable(false);
    }

    public static class HintPageFragment extends CoreFragment {
        HintItem hint;

        private static void onDontShowChanged(CompoundButton buttonView, boolean isChecked) {
            setDontShowAgain(isChecked);
        }

        public void setHintItem(HintItem item) {
            putArgument(DATA_KEY, item);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Read in onCreateView from the arguments set by setHintItem, so a recreated page
            // keeps its item; with no item, the bare layout is returned.
            hint = getSerializableArgument(DATA_KEY, HintItem.class, null);
            View view = inflater.inflate(ResourceIds.Layout.hint_page, container, false);
            if (hint == null) {
                return view;
            }
            ImageView image = (ImageView) view.findViewById(ResourceIds.Id.hint_image);
            TextView textValue = (TextView) view.findViewById(ResourceIds.Id.hint_text);
            TextView textLabel = (TextView) view.findViewById(ResourceIds.Id.hint_label);
            LinearLayout hintCheckBox = (LinearLayout) view.findViewById(ResourceIds.Id.hint_check_layout);
            CompoundButton chkDontShow = (CompoundButton) view.findViewById(ResourceIds.Id.hint_check);
            image.setImageResource(hint.imageResId);
            if (hint.suppressible) {
                hintCheckBox.setVisibility(View.VISIBLE);
            } else {
                hintCheckBox.setVisibility(View.GONE);
            }
            // Each change sets the static flag immediately, and later showHintOnce calls read it.
            chkDontShow.setOnCheckedChangeListener((buttonView, isChecked) -> HintPageFragment.onDontShowChanged(buttonView, isChecked));
            if (hint.labelResId == 0) {
                textLabel.setVisibility(View.GONE);
            } else {
                textLabel.setVisibility(View.VISIBLE);
                textLabel.setText(hint.labelResId);
            }
            // A single id is set directly. Otherwise the ids are formatted and joined, so ids for
            // a, b and c give three lines with no trailing break, and an empty array gives empty
            // text.
            if (hint.valueIds.length == 1) {
                textValue.setText(hint.valueIds[0]);
            } else {
                StringBuilder sb = new StringBuilder();
                int length = hint.valueIds.length;
                for (int i = 0; i < length; i++) {
                    sb.append(AppUtils.getFormattedString(hint.valueIds[i]));
                    if (i < length - 1) {
                        sb.append("\n");
                    }
                }
                textValue.setText(sb.toString());
            }
            if (ViewUtil.isRtl()) {
                // PagerDialog also turns the pager 180 degrees in RTL. Turning the page back
                // cancels that so the text reads normally, while the extra turn on the image
                // leaves the image mirrored.
                image.setRotationY(180);
                view.setRotationY(180);
            }
            return view;
        }
    }

    public static class HintItem implements Serializable {
        /**
         * When true, the page shows the don't-show-again checkbox, and the opt-out flag can stop
         * the whole hint.
         */
        public boolean suppressible;
        public int imageResId;
        /**
         * 0 means no label, and the label view is hidden.
         */
        public int labelResId;
        /**
         * String resource ids, one text line each.
         */
        public int[] valueIds;

        public HintItem(boolean suppressible, int imageResId, int labelResId, int... valueIds) {
            this.suppressible = suppressible;
            this.imageResId = imageResId;
            this.labelResId = labelResId;
            this.valueIds = valueIds;
        }
    }
}
