package jp.co.draratro.mc.musicpro.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ByteLengthFilter;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

/**
 * Show the normal dialog
 *
 * @param <T> must be this class or derived class
 */
public class DialogNormal<T extends DialogNormal> {
    /**
     * Key of the title text.
     */
    public static final String KEY_TITLE = "key_title";

    /**
     * Key of the message text.
     */
    public static final String KEY_MESSAGE = "key_message";
    /**
     * Key of the string resource id of the clickable message.
     */
    public static final String KEY_CLICK_MESSAGE = "key_click_message";

    /**
     * Key of the ok button text
     */
    public static final String KEY_OK = "key_ok";
    /**
     * Key of the ok listener
     */
    public static final String KEY_OK_CLICK_LISTENER = "key_ok_click_listener";

    /**
     * Key of the checkbox text
     */
    public static final String KEY_CHECK = "key_check";

    /**
     * Key of the cancel button text
     */
    public static final String KEY_CANCEL = "key_cancel";
    /**
     * Key of the cancel listener
     */
    public static final String KEY_CANCEL_CLICK_LISTENER = "key_cancel_click_listener";

    /**
     * Key of the single choice items
     */
    public static final String KEY_CHOOSE_SINGLE = "key_choose_single";
    /**
     * At {@link #KEY_CHOOSE_SINGLE}, choose item of index.
     */
    public static final String KEY_CHOOSE_SINGLE_INDEX = "key_choose_single_index";
    /**
     * At {@link #KEY_CHOOSE_SINGLE}, unavailable items of indexList
     */
    public static final String KEY_CHOOSE_SINGLE_UNAVAILABLE_ITEMS = "key_choose_single_unavailable_items";
    /**
     * Key of the single choice items listener
     */
    public static final String KEY_ON_CHECKED_CHANGE_LISTENER = "key_on_checked_change_listener";
    /**
     * can cancelable or not
     */
    public static final String KEY_CAN_CANCELABLE = "key_can_cancelable";
    /**
     * can cancelable outside or not
     */
    public static final String KEY_CAN_CANCELABLE_OUTSIDE = "key_can_cancelable_outside";
    /**
     * Amount of dimming when a dialog shows.
     */
    public static final float DIM_AMOUNT = 0.7f;
    /**
     * The width of the dialog box (in pixels)
     */
    private static int dialogWidth = 0;
    /**
     * The height of the dialog box (in pixels).
     * Special values {@code -1} is {@code MATCH_PARENT}, {@code -2} is {@code WRAP_CONTENT}
     */
    private static int dialogHeight = 0;
    /**
     * Make the dialog square when there are many choices
     */
    private boolean fixedSize = false;
    /**
     * Scroll to the selected choice after layout
     */
    private boolean scrollToSelection = false;
    /**
     * Key of the close button visibility
     */
    public static final String KEY_CLOSE = "key_close";
    /**
     * Key of the initial input text
     */
    public static final String KEY_SHOW_INPUT = "key_show_input";

    /**
     * The dialog
     */
    public Dialog dialog;

    /**
     * Content view for the dialog
     */
    public View contentView;
    public TextView titleView;
    public TextView messageView;
    public EmphasizedClickableTextView clickMessageView;
    public CompoundButton checkBox;
    public TextView checkText;
    public RadioGroup choiceGroup;
    public EditText inputView;
    public TextView okButton;
    public TextView cancelButton;
    public ScrollView scrollView;
    /**
     * Tags of dialogs shown by {@link #showOnce(Activity, String)} which are still active
     */
    private static final HashMap<String, String> activeTags = new HashMap<>();
    /**
     * The selected index of {@link #KEY_CHOOSE_SINGLE}
     */
    public int selectedIndex = 0;
    /**
     * The UI for close button
     */
    private ImageButton closeButton;
    /**
     * Item click listener for message span
     */
    private EmphasizedClickableTextView.EmphasizedClickListener clickListener;
    /**
     * Listener notified after the dialog is shown
     */
    private ShowListener showListener;
    /**
     * Arguments of the dialog
     */
    protected HashMap<String, Object> args = new HashMap<>();
    /**
     * Task run when the dialog is dismissed
     */
    public Runnable dismissTask;
    /**
     * Watcher for {@link #KEY_SHOW_INPUT}
     */
    public TextWatcher inputWatcher;

    /**
     * Check if the list of indices contains the given index.
     *
     * @param index    index to check
     * @param indexLis list of indices
     * @return true if the list contains the index
     */
    private boolean containsIndex(int index, List<Integer> indexLis) {
        if (indexLis == null) return false;

        for (int i = 0; i < indexLis.size(); ++i) {
            if (index == indexLis.get(i)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Max input length
     */
    private int maxInputLength = -1;

    /**
     * Falls back to the current activity when the fragment is null or detached, and shows nothing
     * if neither gives an activity. The order matters: adjustLayoutSize needs the window and
     * choice group that build creates, and the show listener runs only after show() so it receives
     * a dialog that is already showing.
     */
    private static void buildAndShow(DialogNormal dlg, @Nullable Fragment fragment) {
        Activity activity = null;
        if (fragment != null && fragment.getActivity() != null) {
            activity = fragment.getActivity();
        } else {
            activity = AppUtils.getActivity();
        }
        if (activity == null) return;
        // build dialog in the UI thread
        dlg.build(activity);
        dlg.adjustLayoutSize();
        if (dlg.dialog != null) dlg.dialog.show();
        if (dlg.showListener != null) {
            dlg.showListener.onShow(dlg, dlg.dialog);
        }
    }

    private static void removeActiveTag(String tag, DialogInterface dialog) {
        activeTags.remove(tag);
    }

    /**
     * Whether the dialog is still there
     *
     * @return true if the target dialog is showing
     */
    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }

        return false;
    }

    /**
     * Show the dialog of tag only if no a dialog of the same tag and same activity are active
     *
     * @see #showOnce(Fragment, String)
     */
    public void showOnce(Activity activity, final String tag) {
        if (activity == null) {
            return;
        }

        // The key joins the tag with the activity's string form, so the same tag may be shown at
        // once in two different activities but only once within one activity.
        final String fullTag = tag + activity;
        if (activeTags.get(fullTag) != null) {
            return;
        }
        // The tag is marked before posting, so a second call made before the posted build runs is
        // also rejected.
        activeTags.put(fullTag, "");
        // build dialog in the UI thread
        AppUtils.post(() -> showIfNotActive(activity, fullTag));
    }

    private void showIfNotActive(Activity activity, String fullTag) {
        build(activity);
        if (dialog != null) {
            // This is set after build, so it replaces the dismiss listener that build installs
            // through setOnDismissTask and runs the dismiss task itself. The tag is freed only when
            // this dialog is dismissed.
            dialog.setOnDismissListener(d -> {
                removeActiveTag(fullTag, d);
                runDismissTask(d);
            });
            dialog.show();
        }
    }

    /**
     * Show the dialog of tag only if no a dialog of the same tag and same activity are active
     *
     * @see #showOnce(Activity, String)
     */
    public void showOnce(Fragment fragment, final String tag) {
        if (fragment == null) {
            return;
        }

        // requireActivity throws IllegalStateException when the fragment is not attached, rather
        // than returning null.
        showOnce(fragment.requireActivity(), tag);
    }

    /**
     * Scroll to the selected choice if enabled.
     */
    private void scrollToSelectedItem() {
        // The offset assumes every choice row has the fixed item height, e.g. 48px rows with index
        // 5 scroll to 240px.
        if (scrollToSelection) {
            int optionHeight = (int) AppUtils.getDimensionSize(ResourceIds.Drawable2.choice_item_height);
            scrollView.scrollTo(0, optionHeight * selectedIndex);
        }
    }

    /**
     * Scroll to the selected choice once the content view is laid out.
     *
     * @param dlg the dialog
     */
    static void scrollAfterLayout(DialogNormal dlg) {
        dlg.scrollToSelectedItem();
    }

    // set dialog size depending on option counts
    private void adjustLayoutSize() {
        // Only applies after setFixedSize and with more than four choices, where the height is set
        // equal to the width to make a square. It needs choiceGroup and dialog from build.
        if (fixedSize && choiceGroup.getChildCount() > 4) {
            dialogHeight = dialogWidth;
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    /**
     * Show ok message. Used for simple info tips
     *
     * @param msgId Resource id of message
     */
    public static void showMessage(@StringRes int msgId) {
        new DialogNormal<>().setMessage(msgId).setOkButton(null).show();
    }

    /**
     * Show ok message
     *
     * @param message Message
     */
    public static void showMessage(String message) {
        new DialogNormal<>().setMessage(message).setOkButton(null).show();
    }

    /**
     * Create the dialog with customized {@code contentView}
     *
     * @param activity Owner activity of the dialog, {@code null} to use the current activity
     * @param contentView Content view of the dialog
     * @return The dialog or {@code null} if it could not be created
     */
    public static Dialog createDialog(Activity activity, View contentView) {
        if (activity == null) {
            activity = AppUtils.getActivity();
        }

        try {
            final AppCompatDialog dialog = new AppCompatDialog(activity);
            // The no-title feature must be requested before setContentView, because the window
            // rejects feature requests once content has been added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView);
            // dim amount between dialog and background/activity
            dialog.getWindow().setDimAmount(DIM_AMOUNT);
            // The default window background and decor padding are removed, so the content view
            // fills exactly the width set below.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            // The width is clamped to the screen, e.g. a 1000px dimension on a 720px-wide window
            // gives 720px.
            dialogWidth = activity.getResources().getDimensionPixelSize(ResourceIds.Drawable2.dialog_width);
            int screenWidth = AppUtils.getWindowWidth();
            if (dialogWidth > screenWidth) {
                dialogWidth = screenWidth;
            }
            // The height wraps the content; adjustLayoutSize may later replace it.
            dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
            // Automatically dismiss dialog when activity is destroyed.
            if (activity instanceof LifecycleOwner) {
                ((LifecycleOwner) activity).getLifecycle().addObserver(new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            // The observer removes itself first so it does not keep the dialog
                            // reachable from the activity's lifecycle.
                            source.getLifecycle().removeObserver(this);
                            dialog.dismiss();
                        }
                    }

                });
            }
            return dialog;
        } catch (IllegalStateException e) {
            LogUtils.errorWithTagAndThrowable("DialogNormal", "initNormalDialog error.", e);
            return null;
        }
    }

    /**
     * Bind the button to make it clickable. If {@code text} is empty, the button stays hidden.
     *
     * @param button   Target button to click
     * @param text     Button text which can include html tag
     * @param listener Click listener for button, may null to just close the dialog
     */
    public void bindButton(TextView button, String text, ButtonClickListener listener) {
        setHtmlText(button, text);
        // The listener is captured now, but it is consulted only when the click happens.
        button.setOnClickListener(v -> handleButtonClick(listener, v));
    }

    private void handleButtonClick(ButtonClickListener listener, View v) {
        // If click listener return true, click process stopped. Otherwise, close the dialog.
        if (listener == null || !listener.onButtonClick(this, v)) {
            dismiss();
        }
    }

    /**
     * Dismiss the dialog
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Bind the check box to make the check text meaningful. If {@code text} is empty, the check box stays hidden.
     */
    public void bindCheck() {
        // The check box appears only with non-empty text; setHtmlText reveals the label itself.
        String spanText = (String) getArg(KEY_CHECK);
        setHtmlText(checkText, spanText);
        if (!TextUtils.isEmpty(spanText))
            checkBox.setVisibility(View.VISIBLE);
    }

    /**
     * Bind the choice items and set up the change listener of the RadioGroup
     */
    public void bindChoices() {
        final List<String> items = (List<String>) getArg(KEY_CHOOSE_SINGLE);
        final List<Integer> unavableItems = (List<Integer>) getArg(KEY_CHOOSE_SINGLE_UNAVAILABLE_ITEMS);

        if (items == null) {
            return;
        }

        choiceGroup.setVisibility(View.VISIBLE);

        // Reset selection.
        selectedIndex = (int) getArg(KEY_CHOOSE_SINGLE_INDEX, 0);
        // A negative index falls back to the first item.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        for (int i = 0; i < items.size(); ++i) {
            String str = items.get(i);
            // Each row is inflated without being attached, so the group's own layout params apply
            // when it is added.
            RadioButton chooseButton = (RadioButton) AppUtils.getActivity().getLayoutInflater()
                    .inflate(ResourceIds.Mipmap.dialog_choice_item, choiceGroup, false);
            chooseButton.setText(str);
            choiceGroup.addView(chooseButton);
            // check() runs after addView because RadioGroup gives an id to an id-less child only
            // when it is added. It also runs before the change listener is set, so the initial
            // selection does not notify the listener.
            if (selectedIndex == i) choiceGroup.check(chooseButton.getId());

            // Disable the choice item if the index is in the list.
            if (containsIndex(i, unavableItems)) {
                // A preselected index is checked even if it is also listed as unavailable, since
                // disabling comes after checking.
                chooseButton.setEnabled(false);
            }
        }
        choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This will get the radiobutton that has changed in its check state
                RadioButton checkedRadioButton = group.findViewById(checkedId);
                // Buttons are added in item order, so the child index is the item's position in
                // items.
                selectedIndex = group.indexOfChild(checkedRadioButton);
                // The listener is looked up on each change, so a later putArg is picked up.
                ChoiceChangedListener listener = (ChoiceChangedListener) getArg(KEY_ON_CHECKED_CHANGE_LISTENER);

                if (listener != null) {
                    listener.onChoiceChanged(items.get(selectedIndex), selectedIndex);
                }
            }
        });
    }

    /**
     * Bind OK button
     */
    public void bindOkButton() {
        bindButton(okButton, (String) getArg(KEY_OK), (ButtonClickListener) getArg(KEY_OK_CLICK_LISTENER));
    }

    /**
     * Bind cancel button
     */
    public void bindCancelButton() {
        bindButton(cancelButton, (String) getArg(KEY_CANCEL), (ButtonClickListener) getArg(KEY_CANCEL_CLICK_LISTENER));
    }

    /**
     * Bind messages to view
     */
    public void bindMessage() {
        setHtmlText(messageView, (String) getArg(KEY_MESSAGE));
    }

    public void bindClickMessage() {
        // 0 means no clickable message, since valid resource ids are non-zero.
        int clickMessageResId = (int) getArg(KEY_CLICK_MESSAGE, 0);
        if (clickMessageResId == 0) {
            return;
        }

        clickMessageView.setVisibility(View.VISIBLE);
        clickMessageView.setText(clickMessageResId);
        clickMessageView.setEmphasizedClickedListener(clickListener);
    }

    /**
     * Bind the close button. If not {@link #KEY_CAN_CANCELABLE}, it'll be hidden.
     */
    public void bindCloseButton() {
        // This defaults to false here, unlike build's default of true, so the close button shows
        // only after an explicit setCancelable(true).
        boolean cancelable = (boolean) getArg(KEY_CAN_CANCELABLE, false);
        closeButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(v -> dismiss());
        if (cancelable) titleView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Collect the associated views
     */
    public void findViews() {
        closeButton = contentView.findViewById(ResourceIds.Layout2.close_button);
        titleView = contentView.findViewById(ResourceIds.Layout2.title);
        scrollView = contentView.findViewById(ResourceIds.Layout2.scroll_view);
        messageView = contentView.findViewById(ResourceIds.Layout2.message);
        clickMessageView = contentView.findViewById(ResourceIds.Layout2.click_message);
        checkBox = contentView.findViewById(ResourceIds.Layout2.check_box);
        checkText = contentView.findViewById(ResourceIds.Layout2.check_text);
        choiceGroup = contentView.findViewById(ResourceIds.Layout2.choice_group);
        inputView = contentView.findViewById(ResourceIds.Layout2.input);
        okButton = contentView.findViewById(ResourceIds.Layout2.ok_button);
        cancelButton = contentView.findViewById(ResourceIds.Layout2.cancel_button);

        // Every optional part starts hidden; each bind method reveals only the parts that have
        // content.
        closeButton.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        clickMessageView.setVisibility(View.GONE);
        checkBox.setVisibility(View.GONE);
        checkText.setVisibility(View.GONE);
        choiceGroup.setVisibility(View.GONE);
        inputView.setVisibility(View.GONE);
        // The byte-length filter is applied only if setMaxInputLength was called before build.
        if(maxInputLength != -1 ) {
            inputView.setFilters(new InputFilter[]{ new ByteLengthFilter(maxInputLength) });
        }
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        // This lets links in the HTML message respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Create the content view for the dialog
     *
     * @param inflater Layout inflater used to get the content view
     * @return The content view
     */
    @SuppressLint("InflateParams")
    public View createContentView(@NonNull LayoutInflater inflater) {
        // The view is inflated with no parent; the window size comes from createDialog instead of
        // the root's layout params.
        contentView = inflater.inflate(ResourceIds.Mipmap.dialog_normal, null);
        findViews();
        // The scroll must wait for the first layout, because the scroll view has no size before
        // then. The listener removes itself so the scroll happens only once.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DialogNormal.scrollAfterLayout(DialogNormal.this);
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        return contentView;
    }

    /**
     * Scroll to the selected choice once the dialog is laid out.
     */
    public void enableScrollOnLayout() {
        scrollToSelection = true;
    }

    /**
     * Dismiss the dialog when a link in the message is clicked.
     */
    public void enableLinkDismiss() {
        // messageView exists only after build, so calling this earlier has no effect.
        if(messageView == null) return;
        messageView.setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer,
                                        MotionEvent event) {
                boolean result =  super.onTouchEvent(widget, buffer, event);
                // The dialog dismisses only when the link movement handled the touch and the
                // finger was lifted, so taps on plain text keep it open.
                if (result && MotionEvent.ACTION_UP == event.getAction()) {
                    dismiss();
                }
                return result;
            }
        });
    }


    /**
     * Method to set/modify message the dialog.
     *
     * @param msgId Resource id of message
     */
    public T setMessage(@StringRes int msgId) {
        setMessage(AppUtils.getFormattedString(msgId));
        return (T) this;
    }

    /**
     * Method to set/modify message the dialog with formatted arguments.
     *
     * @param msgId Resource id of message
     * @param args Formatted arguments to fill place holders
     * @return This object
     */
    public T setMessage(@StringRes int msgId, Object... args) {
        setMessage(AppUtils.getFormattedString(msgId, args));
        return (T) this;
    }

    /**
     * Set message for the dialog
     *
     * @param message Message
     */
    public T setMessage(String message) {
        putArg(KEY_MESSAGE, message);
        return (T) this;
    }

    /**
     * Set clickable message for the dialog
     *
     * @param msgId Resource id of message
     */
    public T setClickMessage(@StringRes int msgId, EmphasizedClickableTextView.EmphasizedClickListener listener) {
        this.clickListener = listener;
        putArg(KEY_CLICK_MESSAGE, msgId);
        return (T) this;
    }

    /**
     * Store whether the close button should be visible.
     *
     * @param isVisible Whether the close button is visible.
     */
    public T setCloseButtonVisible(boolean isVisible) {
        putArg(KEY_CLOSE, isVisible);
        return (T) this;
    }

    /**
     * Set the check text
     *
     * @param msgId Resource id of message
     */
    public T setCheckText(@StringRes int msgId) {
        return setCheckText(AppUtils.getFormattedString(msgId));
    }

    public T setDefaultCheckText() {
        return setCheckText(ResourceIds.String.default_check_text);
    }

    /**
     * Set the check text
     *
     * @param text Check text
     */
    public T setCheckText(String text) {
        putArg(KEY_CHECK, text);
        return (T) this;
    }

    public T setSingleChoice(@ArrayRes int itemsId, int selected, ChoiceChangedListener listener, ArrayList<Integer> unavable) {
        String[] stringArray = MusicProApp.getAppContext().getResources().getStringArray(itemsId);
        ArrayList<String> strings = new ArrayList<>(Arrays.asList(stringArray));
        return setSingleChoice(strings, selected, listener, unavable);
    }

    public T setSingleChoice(ArrayList<String> items, int index, ChoiceChangedListener listener, ArrayList<Integer> unavable) {
        putArg(KEY_CHOOSE_SINGLE, items);
        putArg(KEY_CHOOSE_SINGLE_INDEX, index);
        putArg(KEY_ON_CHECKED_CHANGE_LISTENER, listener);
        putArg(KEY_CHOOSE_SINGLE_UNAVAILABLE_ITEMS, unavable);
        return (T) this;
    }

    /**
     * Show an error on the input field
     */
    public void showInputError(int inputErrorResId) {
        if (inputView == null) return;
        // -1 means no error to show.
        if (inputErrorResId != -1) {
            inputView.requestFocus();
            inputView.setError(AppUtils.getFormattedString(inputErrorResId));
        }
    }

    /**
     * Set the input text
     *
     * @param editHint Initial text of the input field
     * @param watcher which will do something when input changed
     */
    public T setInputText(String editHint, TextWatcher watcher) {
        this.inputWatcher = watcher;
        putArg(KEY_SHOW_INPUT, editHint);
        return (T) this;
    }

    /**
     * Set the maximum input text.
     */
    public T setMaxInputLength(int maxLength) {
        maxInputLength = maxLength;
        return (T) this;
    }

    public void bindInput() {
        String editHintText = (String) getArg(KEY_SHOW_INPUT, null);
        if (editHintText != null) {
            if(maxInputLength != -1) {
                // The initial text is cut to the same byte limit the input filter enforces.
                editHintText = ByteLengthFilter.truncateToBytes(editHintText, maxInputLength);
            }
            // The watcher is added before setText, so the initial text already sets the OK state,
            // e.g. empty text leaves OK disabled.
            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String input = inputView.getText().toString();
                    // OK stays disabled while the input is blank. The caller's watcher runs after
                    // this state is updated.
                    okButton.setEnabled(!ViewUtil.isBlank(input));
                    if(inputWatcher != null) inputWatcher.afterTextChanged(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if(inputWatcher != null) {
                        inputWatcher.beforeTextChanged(s, start, count, after);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(inputWatcher != null) {
                        inputWatcher.onTextChanged(s, start, before, count);
                    }
                }
            });
            inputView.setVisibility(View.VISIBLE);
            inputView.setText(editHintText);
        }
    }

    /**
     * Set ok button with custom text and listener
     *
     * @param msgId    Text for ok button which can include html tag
     * @param listener Listener for click ok
     */
    public T setOkButton(@StringRes int msgId, ButtonClickListener listener) {
        setOkButton(AppUtils.getFormattedString(msgId), listener);
        return (T) this;
    }

    public T setOkButton(String msg, ButtonClickListener listener) {
        // A null or empty label falls back to the platform "OK" text, so once set, the button
        // always has text and is always shown.
        putArg(KEY_OK, TextUtils.isEmpty(msg) ? AppUtils.getFormattedString(android.R.string.ok) : msg);
        putArg(KEY_OK_CLICK_LISTENER, listener);
        return (T) this;
    }

    public T setOkButton(ButtonClickListener listener) {
        setOkButton(null, listener);
        return (T) this;
    }

    public T setCancelButton(String msg, ButtonClickListener listener) {
        // A null or empty label falls back to the platform "Cancel" text.
        putArg(KEY_CANCEL, TextUtils.isEmpty(msg) ? AppUtils.getFormattedString(android.R.string.cancel) : msg);
        putArg(KEY_CANCEL_CLICK_LISTENER, listener);
        return (T) this;
    }

    public T setCancelButton(@StringRes int msgId, ButtonClickListener listener) {
        setCancelButton(AppUtils.getFormattedString(msgId), listener);
        return (T) this;
    }

    public T setCancelButton(ButtonClickListener listener) {
        setCancelButton(null, listener);
        return (T) this;
    }

    /**
     * Set able to cancel or not
     *
     * @param isCancelable Able to cancel or not
     * @return this for build process
     * @see Dialog#setCancelable(boolean)
     */
    public T setCancelable(boolean isCancelable) {
        putArg(KEY_CAN_CANCELABLE, isCancelable);
        return (T) this;
    }

    /**
     * Set whether this dialog is canceled when touched outside the window's bounds. Only takes
     * effect if the dialog is cancelable.
     *
     * @param canceledOnTouchOutside Whether the dialog should be canceled when touched outside the window.
     * @see Dialog#setCanceledOnTouchOutside(boolean)
     */
    public T setCancelableOutside(boolean canceledOnTouchOutside) {
        putArg(KEY_CAN_CANCELABLE_OUTSIDE, canceledOnTouchOutside);
        return (T) this;
    }

    /**
     * Set the title of the dialog
     *
     * @param msgId Resource ID of message
     */
    public T setTitle(@StringRes int msgId) {
        setTitle(AppUtils.getFormattedString(msgId));
        return (T) this;
    }

    /**
     * Set the title of the dialog
     *
     * @param title title
     */
    public T setTitle(String title) {
        putArg(KEY_TITLE, title);
        return (T) this;
    }

    /**
     * Bind the title
     */
    public void bindTitle() {
        setHtmlText(titleView, (String) getArg(KEY_TITLE));
    }

    /**
     * Add an argument, avoid using system keys({@code KEY_*} declared in {@link DialogNormal}).
     */
    public T putArg(String key, Serializable obj) {
        args.put(key, obj);
        return (T) this;
    }

    public Object getArg(String key) {
        return getArg(key, null);
    }

    public Object getArg(String key, Object defaultValue) {
        Object obj = args.get(key);
        return (obj != null) ? obj : defaultValue;
    }

    /**
     * Bind all parts of dialog
     */
    public void bindViews() {
        if (dialog == null) return;

        bindTitle();
        bindCloseButton();
        bindMessage();
        bindClickMessage();
        bindCheck();
        bindOkButton();
        bindCancelButton();
        bindChoices();
        bindInput();
    }

    /**
     * Set the task run when the dialog is dismissed
     */
    public T setOnDismissTask(Runnable task) {
        this.dismissTask = task;
        if (dialog != null){
            dialog.setOnDismissListener(dialog -> runDismissTask(dialog));
        }
        return (T) this;
    }

    /**
     * Run the dismiss task if set.
     */
    private void runDismissTask(DialogInterface dialog) {
        if (dismissTask != null){
            dismissTask.run();
        }
    }

    /**
     * Set the show listener
     */
    public T setOnShowListener(ShowListener listener) {
        this.showListener = listener;
        return (T) this;
    }

    /**
     * Create and build the dialog with {@link DialogNormal#KEY_TITLE},
     * {@link DialogNormal#KEY_MESSAGE}, {@link DialogNormal#KEY_CHECK},
     * {@link DialogNormal#KEY_OK}, {@link DialogNormal#KEY_CANCEL},
     * and {@link DialogNormal#KEY_CHOOSE_SINGLE}
     */
    public void build(Activity activity) {
        if (activity == null) {
            activity = AppUtils.getActivity();
        }
        View contentView = createContentView(activity.getLayoutInflater());
        dialog = createDialog(activity, contentView);
        // This defaults to true here when setCancelable was never called.
        boolean canCancel = (boolean) getArg(KEY_CAN_CANCELABLE, true);

        // Disable touch outside to cancel only if canCancel is false.
        boolean canCancelOutside = (boolean) getArg(KEY_CAN_CANCELABLE_OUTSIDE, true);
        // A dialog that cannot be cancelled also cannot be cancelled by touching outside, whatever
        // KEY_CAN_CANCELABLE_OUTSIDE holds.
        if (!canCancel) {
            canCancelOutside = false;
        }

        dialog.setCanceledOnTouchOutside(canCancelOutside);
        dialog.setCancelable(canCancel);

        // bind dismiss task if set. because the dialog may be recreate after activity restore
        setOnDismissTask(dismissTask);

        // Binding comes last because the bind methods need both the found views and the new
        // dialog.
        bindViews();
    }

    /**
     * Show the dialog
     */
    public void show() {
        // default use AppUtils.getActivity()
        showWithFragment(null);
    }

    public void showWithFragment(@Nullable Fragment fragment) {
        // build dialog in the UI thread
        AppUtils.post(() -> buildAndShow(DialogNormal.this, fragment));
    }

    /**
     * Listener for button click. Returning {@code true} to stop processing click.
     */
    public interface ButtonClickListener extends Serializable {
        boolean onButtonClick(DialogNormal dialog, View v);
    }

    /**
     * Listener for show dialog.
     */
    public interface ShowListener extends Serializable {
        void onShow(DialogNormal dialog, Dialog realDialog);
    }

    public interface ChoiceChangedListener extends Serializable {
        void onChoiceChanged(String choiceItem, int index);
    }

    /**
     * Set text to text view and it can be html
     *
     * @param textView  Target view
     * @param text      Content text which may be an html string
     */
    public void setHtmlText(TextView textView, CharSequence text) {
        // Empty or null text leaves the view in the hidden state set by findViews.
        if(TextUtils.isEmpty(text)) {
            return;
        }
        textView.setVisibility(View.VISIBLE);
        // Concatenation turns any CharSequence into a String, so spans on the input are dropped
        // before HTML parsing.
        textView.setText(toHtml("" + text));
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Spanned toHtml(String text) {
        if (text == null) return null;
        // HTML parsing treats plain newlines as spaces, so they become <br> first. Flag 0 is the
        // legacy parsing mode.
        return Html.fromHtml(text.replace("\n","<br>"),0);
    }

    public String getInputText() {
        // This is valid only after build, when inputView has been found.
        return inputView.getText().toString();
    }

    public void setFixedSize() {
        fixedSize = true;
    }
}
