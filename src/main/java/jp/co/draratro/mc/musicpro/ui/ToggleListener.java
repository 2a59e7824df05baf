package jp.co.draratro.mc.musicpro.ui;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Captures the checkbox context when it is created. The captured checked value is fixed at
 * creation, while isChecked passed on each change is the new state.
 */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final QuestionnaireFragment.QuestionPageFragment owner;
    public final int index;
    public final CheckBox checkBox;
    public final boolean checked;
    public final boolean flag;
    public final int groupId;
    public final int optionId;
    public final EditText editText;
    public ToggleListener(QuestionnaireFragment.QuestionPageFragment owner, int index,
                          CheckBox checkBox, boolean checked, boolean flag, int groupId,
                          int optionId, EditText editText) {
        this.owner = owner;
        this.index = index;
        this.checkBox = checkBox;
        this.checked = checked;
        this.flag = flag;
        this.groupId = groupId;
        this.optionId = optionId;
        this.editText = editText;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both the captured checked and the current isChecked are passed, so the handler can tell
        // the initial state from the new one.
        QuestionnaireFragment.QuestionPageFragment.onFreeformCheckChangedStatic(
                owner,
                index,
                checkBox,
                checked,
                flag,
                groupId,
                optionId,
                editText,
                buttonView,
                isChecked);
    }
}
