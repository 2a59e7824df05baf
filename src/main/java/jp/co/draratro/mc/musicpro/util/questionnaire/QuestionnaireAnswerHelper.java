/*
 * Restores saved questionnaire answers from a JSON array into Android form widgets and text. Each
 * answer object has an integer "number" and may hold "answerFreeform" text, an "answerChoice"
 * value, an "answerMatrix" object mapping row keys to column values, and nested "subAnswers". An
 * answer can be reached in three ways: by a non-empty numberless "main:sub:subSub" path resolved
 * through findNumberlessAnswer, by main number, or by sub number under the main answer numbered
 * mainNumber - 1. The apply methods only ever call setChecked(true) and never uncheck a widget.
 * Every lookup catches its exceptions and logs them instead of passing them to the caller.
 */
package jp.co.draratro.mc.musicpro.util.questionnaire;

import android.widget.CheckBox;
import android.widget.RadioButton;

import java.util.List;

import jp.co.draratro.mc.musicpro.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionnaireAnswerHelper {

    /**
     * Saved answer tree shared by every lookup. When it is null, each lookup throws and logs,
     * except applyRadioChoice, which checks for null before it starts.
     */
    private JSONArray answers;

    /**
     * The array is kept by reference, so later changes the caller makes to it are seen by the next
     * lookup.
     */
    public QuestionnaireAnswerHelper(JSONArray answers) {
        this.answers = answers;
    }

    // Looks up a nested answer by its "main:sub:subSub" number path.
    private JSONObject findNumberlessAnswer(String group) {
        // For example, "2:1:4" returns the sub-sub answer numbered 4 inside sub answer 1 of main
        // answer 2. Parts after the third are ignored. Fewer than three parts, or a part that is
        // not an integer, throws and falls through to the empty result.
        try {
            final int header = Integer.parseInt(group.split(":")[0]);
            final int first = Integer.parseInt(group.split(":")[1]);
            final int second = Integer.parseInt(group.split(":")[2]);

            // A matching main or sub answer with no deeper match does not end the search. Later
            // entries with the same number are still tried, and the first full match is returned.
            for (int i = 0; i < answers.length(); i++) {
                final JSONObject firstAnswer = answers.getJSONObject(i);
                if (firstAnswer.getInt("number") == header) {
                    final JSONArray subAnswers = firstAnswer.getJSONArray("subAnswers");
                    for (int j = 0; j < subAnswers.length(); j++) {
                        if (subAnswers.getJSONObject(j).getInt("number") == first) {
                            final JSONArray subSubAnswers = subAnswers.getJSONObject(j).getJSONArray("subAnswers");
                            for (int k = 0; k < subSubAnswers.length(); k++) {
                                if (subSubAnswers.getJSONObject(k).getInt("number") == second) {
                                    JSONObject numberLessJsonFromHis = subSubAnswers.getJSONObject(k);
                                    LogUtils.info("numberLessJsonFromHis:" + numberLessJsonFromHis.toString());
                                    return numberLessJsonFromHis;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("getNumberLessJsonFromHis Exception: " + e.toString());
        }
        // On a miss or an error this returns an empty object. Callers then call getString or
        // getJSONObject on it, which throws a JSONException that their own handlers catch. A miss
        // therefore ends as "" or as an unchanged widget.
        return new JSONObject();
    }

    /**
     * Exact, case-sensitive comparison over every element, with no early exit. An empty array
     * gives false, and a null cursor throws a NullPointerException.
     */
    boolean containsChoice(String[] choices, String cursor) {
        boolean set = false;
        for (int i = 0; i < choices.length; i++) {
            if (cursor.equals(choices[i]))
                set = true;
        }
        return set;
    }

    /**
     * Unlike findNumberlessAnswer, the three parts are used as positions, not as "number" values.
     * "1:0:2" takes list element 1, then index 0 of its subAnswers, then index 2 of that element's
     * subAnswers. The answers parameter hides the field, so the field is not read here.
     */
    public JSONObject getAnswerFromList(String group, List<JSONObject> answers) {
        try {
            final int header = Integer.parseInt(group.split(":")[0]);
            final int first = Integer.parseInt(group.split(":")[1]);
            final int second = Integer.parseInt(group.split(":")[2]);
            return answers.get(header).
                    getJSONArray("subAnswers").
                    getJSONObject(first).
                    getJSONArray("subAnswers").
                    getJSONObject(second);
        } catch (Exception e) {
            LogUtils.error("questionnaire getNumberLessJso exception " + e.toString());
        }
        return new JSONObject();
    }

    /**
     * A non-empty numberless path takes precedence over number, isSub and mainNumber. Returns ""
     * when nothing matches or any lookup throws, including when numberless is null.
     */
    public String getSingleTextData(int number, boolean isSub, int mainNumber, String numberless) {
        try {
            String str = "";
            if (!numberless.equals("")) {
                str = findNumberlessAnswer(numberless).getString("answerFreeform");
                LogUtils.info("questionnaire  getSingleTextData numberless:" + str);
            } else {
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject singlejson = answers.getJSONObject(i);
                    int question_num = singlejson.getInt("number");
                    // A main answer with a matching number but no answerFreeform is skipped, and
                    // the scan moves on to later entries.
                    if (number == question_num && !isSub && singlejson.has("answerFreeform")) {
                        str = singlejson.getString("answerFreeform");
                        LogUtils.info("questionnaire  getSingleTextData main :" + str);
                        return str;
                    }
                    // Sub answers live under the main answer numbered mainNumber - 1, so mainNumber 5 searches
                    // under main number 4.
                    if (isSub && question_num == (mainNumber - 1)) {
                        JSONArray innerChoiceJsonArray = singlejson.getJSONArray("subAnswers");
                        for (int k = 0; k < innerChoiceJsonArray.length(); k++) {
                            JSONObject inner_singlejson = innerChoiceJsonArray.getJSONObject(k);
                            // Sub numbers are compared as strings against the decimal form of
                            // number.
                            String inner_question_num = inner_singlejson.getString("number");
                            if (inner_question_num.equals(number + "")) {
                                if (inner_singlejson.has("answerFreeform")) {
                                    str = inner_singlejson.getString("answerFreeform");
                                    LogUtils.info("questionnaire  getSingleTextData sub :" + str);
                                    return str;
                                }
                            }
                        }
                    }
                }
            }
            // Reached after the numberless branch, or when nothing matched, in which case str is
            // still "".
            return str;
        } catch (Exception e) {
            LogUtils.errorWithTag("info", "setSingleTextData exception " + e.toString() + "  number:" + number + "  isSub:" + isSub + "  mainNumber:" + mainNumber);
            return "";
        }
    }

    /**
     * answerChoice is a comma-separated list of selections. For example, stored "1,3" with str "3"
     * checks the box. Stored "1, 3" does not, because split keeps the leading space in " 3".
     */
    public void applyCheckboxChoice(int number, boolean isSub, int mainNumber, CheckBox check_box, String str, String numberless) {
        try {
            if (!numberless.equals("")) {
                String strTemp[] = findNumberlessAnswer(numberless).getString("answerChoice").split(",");
                for (int j = 0; j < strTemp.length; j++) {
                    if (strTemp[j].equals(str)) {
                        check_box.setChecked(true);
                        return;
                    }
                }
            } else {
                // The main path does not stop after a match. Every main answer carrying the number
                // is compared with str.
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject jsonTemp = answers.getJSONObject(i);
                    int question_num = jsonTemp.getInt("number");
                    if (number == question_num && !isSub) {
                        // A matching answer with no answerChoice throws here, which ends the whole
                        // scan through the catch.
                        String strTemp[] = jsonTemp.getString("answerChoice").split(",");
                        for (int j = 0; j < strTemp.length; j++) {
                            if (strTemp[j].equals(str)) {
                                check_box.setChecked(true);
                            }
                        }
                    }
                    // Only the first main answer numbered mainNumber - 1 is searched, because the
                    // break below ends the outer loop after it.
                    if (isSub && question_num == (mainNumber - 1)) {
                        LogUtils.error("questionnaire deal subAnswers  " + jsonTemp.toString());
                        JSONArray jsonArrayChoice = answers.getJSONObject(i).getJSONArray("subAnswers");
                        for (int k = 0; k < jsonArrayChoice.length(); k++) {
                            JSONObject singlejsonInner = jsonArrayChoice.getJSONObject(k);
                            int inner_int_question_num = singlejsonInner.getInt("number");
                            if (inner_int_question_num == number) {
                                String innerStr[] = singlejsonInner.getString("answerChoice").split(",");
                                for (int x = 0; x < innerStr.length; x++) {
                                    if (innerStr[x].equals(str)) {
                                        check_box.setChecked(true);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("questionnaire  setSingleTextData exception " + e.toString() + " number:" + number + "  isSub:" + isSub + "  mainNumber:" + mainNumber);
        }
    }

    /**
     * spinner_key has the form "row:column". For example, "2:5" against answerMatrix {"2":"1,5"}
     * splits "1,5", finds "5" and checks the box. A key with no colon throws before any lookup and
     * is only logged.
     */
    public void applyMatrixCheckbox(int number, boolean isSub, int mainNumber, CheckBox check_box, String spinner_key, String numberless) {
        try {
            final String key = spinner_key.split(":")[0];
            final String value = spinner_key.split(":")[1];
            if (!numberless.equals("")) {
                JSONObject jsonchoice = findNumberlessAnswer(numberless).getJSONObject("answerMatrix");
                if (jsonchoice.has(key)) {
                    String strTemp[] = jsonchoice.getString(key).split(",");
                    if (containsChoice(strTemp, value)) {
                        check_box.setChecked(true);
                        return;
                    }
                }
            } else {
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject singlejson = answers.getJSONObject(i);
                    int question_num = singlejson.getInt("number");
                    if (number == question_num && !isSub) {
                        JSONObject jsonchoice = singlejson.getJSONObject("answerMatrix");
                        // A row missing from answerMatrix leaves the box unchanged. A missing
                        // answerMatrix object throws instead.
                        if (jsonchoice.has(key)) {
                            String strTemp[] = jsonchoice.getString(key).split(",");
                            if (containsChoice(strTemp, value)) {
                                check_box.setChecked(true);
                            }
                        }
                    }
                    // Unlike applyCheckboxChoice, there is no break after the sub search here, so
                    // every main answer numbered mainNumber - 1 is searched.
                    if (isSub && question_num == (mainNumber - 1)) {
                        final JSONArray innerChoiceJsonArray = answers.getJSONObject(i).getJSONArray("subAnswers");
                        for (int k = 0; k < innerChoiceJsonArray.length(); k++) {
                            JSONObject inner_singlejson = innerChoiceJsonArray.getJSONObject(k);
                            int inner_question_num = inner_singlejson.getInt("number");
                            if (inner_question_num == number) {
                                JSONObject jsonchoice = inner_singlejson.getJSONObject("answerMatrix");
                                if (jsonchoice.has(key)) {
                                    String strTemp[] = jsonchoice.getString(key).split(",");
                                    if (containsChoice(strTemp, value)) {
                                        check_box.setChecked(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("questionnaire setSingleTextData exception " + e.toString() + "  number:" + number + "  isSub:" + isSub + "  mainNumber:" + mainNumber);
        }
    }

    public void applyRadioChoice(int number, boolean isSub, int mainNumber, RadioButton radioButton, final int choice, String numberless) {
        // The empty check compares the serialized array with "[]". This guard sits outside the
        // try, so a null array is only logged.
        if (answers != null && !answers.toString().equals("[]")) {
            try {
                if (!numberless.equals("")) {
                    JSONObject answerFromHis = findNumberlessAnswer(numberless);
                    String answerChoice = answerFromHis.getString("answerChoice");
                    // On the numberless path the choice is compared as text, so a stored "3"
                    // matches choice 3. An empty stored value never matches.
                    if (!answerChoice.equals("") && answerChoice.equals(String.valueOf(choice))) {
                        radioButton.setChecked(true);
                    }
                } else {
                    for (int i = 0; i < answers.length(); i++) {
                        JSONObject singlejson = answers.getJSONObject(i);
                        int question_num = singlejson.getInt("number");
                        if (number == question_num && !isSub) {
                            // The main path reads answerChoice with getInt, so a value that cannot
                            // be read as an integer throws and is logged. A match returns at once.
                            int int_choice = answers.getJSONObject(i).getInt("answerChoice");
                            if (int_choice == choice) {
                                radioButton.setChecked(true);
                                return;
                            }
                        }
                        if (isSub && question_num == (mainNumber - 1)) {
                            JSONArray innerChoiceJsonArray = answers.getJSONObject(i).getJSONArray("subAnswers");
                            for (int k = 0; k < innerChoiceJsonArray.length(); k++) {
                                JSONObject inner_singlejson = innerChoiceJsonArray.getJSONObject(k);
                                int inner_question_num = inner_singlejson.getInt("number");
                                if (inner_question_num == number) {
                                    int inner_int_choice = inner_singlejson.getInt("answerChoice");
                                    if (inner_int_choice == choice) {
                                        radioButton.setChecked(true);
                                        // The break leaves only the sub-answer loop. The outer
                                        // scan over main answers goes on.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.error("questionnaire  setSingleTextData exception " + e.toString() + "  number:" + number + "  isSub:" + isSub + "  mainNumber:" + mainNumber);
            }
        } else {
            LogUtils.infoWithTag("info", "jsonArrayLast is empty or not exist");
        }
    }

    /**
     * Unlike applyMatrixCheckbox, the stored row value is compared whole, without splitting. "2:5"
     * matches {"2":"5"} but not {"2":"1,5"}.
     */
    public void applyMatrixRadio(int number, boolean isSub, int mainNumber, RadioButton radioButton, String spinner_key, String numberless) {
        try {
            final String key = spinner_key.split(":")[0];
            final String value = spinner_key.split(":")[1];
            if (!numberless.equals("")) {
                JSONObject jsonchoice = findNumberlessAnswer(numberless).getJSONObject("answerMatrix");
                if (jsonchoice.has(key)) {
                    String str = jsonchoice.getString(key);
                    if (str.equals(value)) {
                        radioButton.setChecked(true);
                        return;
                    }
                }
            } else {
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject singlejson = answers.getJSONObject(i);
                    int number_question = singlejson.getInt("number");
                    if (number == number_question && !isSub) {
                        JSONObject jsonchoice = singlejson.getJSONObject("answerMatrix");
                        if (jsonchoice.has(key)) {
                            String str = jsonchoice.getString(key);
                            if (str.equals(value)) {
                                radioButton.setChecked(true);
                            }
                        }
                    }
                    // As in the other apply methods, sub answers are looked up under main number
                    // mainNumber - 1.
                    if (isSub && number_question == (mainNumber - 1)) {
                        JSONArray innerChoiceJsonArray = answers.getJSONObject(i).getJSONArray("subAnswers");
                        for (int k = 0; k < innerChoiceJsonArray.length(); k++) {
                            JSONObject inner_singlejson = innerChoiceJsonArray.getJSONObject(k);
                            // Sub numbers are read as strings here and compared with the decimal
                            // text of number. applyMatrixCheckbox reads them with getInt instead.
                            String inner_question_num = inner_singlejson.getString("number");
                            if (inner_question_num.equals(String.valueOf(number))) {
                                JSONObject jsonchoice = inner_singlejson.getJSONObject("answerMatrix");
                                if (jsonchoice.has(key)) {
                                    String str = jsonchoice.getString(key);
                                    if (str.equals(value)) {
                                        radioButton.setChecked(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("questionnaire setSingleMatrixChoiceData exception " + e.toString() + "  number:" + number + "  isSub:" + isSub + "  mainNumber:" + mainNumber);
        }
    }

}
