/*
 * Receives the hour and minute picked in a TimePickerDialog and writes them into the given
 * EditText, formatted by DateUtils.formatTime, where a watcher from bindFreeformText converts and
 * stores the value.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.TimePickerDialog;
import android.widget.EditText;
import android.widget.TimePicker;

import jp.co.draratro.mc.musicpro.util.questionnaire.DateUtils;

/** Time picker callback: writes the selected time into the field. */
class TimeSetListener implements TimePickerDialog.OnTimeSetListener{
    final EditText text;
    final QuestionnaireFragment.QuestionPageFragment pageFragment;
    TimeSetListener(QuestionnaireFragment.QuestionPageFragment pageFragment, EditText e) {
        this.pageFragment = pageFragment;
        this.text = e;
    }
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The picker supplies a 24-hour hourOfDay and a minute, formatted before display.
        String textDisp = DateUtils.formatTime(hourOfDay,minute);
        text.setText(textDisp);
    }
}
