/*
 * Connects one radio button of a single-choice matrix row to its question page: the button, the
 * sub-question flag, the question and the row number are fixed at construction, and each check
 * change goes with them to onRadioIdCheckedStatic.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * Radio button of a single-choice matrix row: stores the checked column for the row.
 */
public final class MatrixSingleChoiceListener implements CompoundButton.OnCheckedChangeListener {
    public final QuestionnaireFragment.QuestionPageFragment owner;
    public final RadioButton button;
    public final boolean isSubQuestion;
    public final int question;
    public final int number;

    public MatrixSingleChoiceListener(QuestionnaireFragment.QuestionPageFragment owner, RadioButton button,
            boolean isSubQuestion, int question, int number) {
        this.owner = owner;
        this.button = button;
        this.isSubQuestion = isSubQuestion;
        this.question = question;
        this.number = number;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both checking and unchecking reach the handler; isChecked is not filtered here, and the
        // captured button is passed alongside the event's buttonView.
        QuestionnaireFragment.QuestionPageFragment.onRadioIdCheckedStatic(owner, button, isSubQuestion, question,
                number, buttonView, isChecked);
    }
}
