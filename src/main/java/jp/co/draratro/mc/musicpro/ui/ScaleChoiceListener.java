/*
 * Connects one radio button of a scale question to its question page, carrying the scale key that
 * the answer stores; each check change goes, with the fixed button, sub-question flag, question,
 * number and key, to onChoiceChangedStatic.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * Radio button of a scale question: stores its scale key as the answer.
 */
public final class ScaleChoiceListener implements CompoundButton.OnCheckedChangeListener {
    public final QuestionnaireFragment.QuestionPageFragment owner;
    public final RadioButton button;
    public final boolean isSubQuestion;
    public final int question;
    public final int number;
    public final String key;

    public ScaleChoiceListener(QuestionnaireFragment.QuestionPageFragment owner, RadioButton button,
            boolean isSubQuestion, int question, int number, String key) {
        this.owner = owner;
        this.button = button;
        this.isSubQuestion = isSubQuestion;
        this.question = question;
        this.number = number;
        this.key = key;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Forwards unchecks as well as checks, so the handler receives isChecked unfiltered
        // together with the key of this button.
        QuestionnaireFragment.QuestionPageFragment.onChoiceChangedStatic(owner, button, isSubQuestion, question,
                number, key, buttonView, isChecked);
    }
}
