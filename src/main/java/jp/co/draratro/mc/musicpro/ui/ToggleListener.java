/*
 * Holds the arguments of one freeform checkbox and forwards them unchanged to a static handler on
 * the question page. All fields are final and set only in the constructor, so each check change
 * reports the same context plus the button and its new state.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Checkbox of a multiple-choice question with a freeform option: captures the question context
 * when it is created, and passes it with the new checked state on each change.
 */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final QuestionnaireFragment.QuestionPageFragment owner;
    public final int question;
    public final CheckBox checkBox;
    public final boolean numberIndex;
    public final boolean isSubQuestion;
    public final int number;
    public final int lastNumber;
    public final EditText editText;
    public ToggleListener(QuestionnaireFragment.QuestionPageFragment owner, int question,
                          CheckBox checkBox, boolean numberIndex, boolean isSubQuestion, int number,
                          int lastNumber, EditText editText) {
        this.owner = owner;
        this.question = question;
        this.checkBox = checkBox;
        this.numberIndex = numberIndex;
        this.isSubQuestion = isSubQuestion;
        this.number = number;
        this.lastNumber = lastNumber;
        this.editText = editText;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The handler gets the stored values in constructor order, followed by the button that
        // changed and its checked state; no work is done here.
        QuestionnaireFragment.QuestionPageFragment.onFreeformCheckChangedStatic(
                owner,
                question,
                checkBox,
                numberIndex,
                isSubQuestion,
                number,
                lastNumber,
                editText,
                buttonView,
                isChecked);
    }
}
