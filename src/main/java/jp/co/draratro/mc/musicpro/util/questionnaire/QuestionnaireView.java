/*
 * Builds the questionnaire's on-screen parts and decides when to offer the questionnaire. Styling
 * helpers prepare check boxes and radio buttons. addTitleByNumber, addNumberedOptions,
 * addAnswerView and addHeaderView each append a TextView to a QuestionPageFragment. showCheckPage
 * combines these with getAnswerText to render a review page of all answers, with "details" links
 * back to each answer's page. getAnswerText turns a stored answer JSON into display text using the
 * question's type and options; date and time answers come from the dateText and timeText fields,
 * which must be set first. checkAndShowEntrance and clearExpiredEntrance share preference keys
 * that record the last offered questionnaire, whether the menu entry is needed, and whether the
 * final-week reminder dialog was shown.
 */
package jp.co.draratro.mc.musicpro.util.questionnaire;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.idd.PageNames;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.ProjectManagerFragment;
import jp.co.draratro.mc.musicpro.ui.QuestionnaireFragment;
import jp.co.draratro.mc.musicpro.ui.SinglePagePrivacyPolicyFragment;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps the date and time display strings and the list of toggleable tagged views, so
 * the instance that builds a page must also be the one that later toggles or renders it.
 */
public class QuestionnaireView {

    /**
     * Callback for the details links; it receives the page number stored in the answer, so the
     * host can navigate back to that page.
     */
    public interface ClickListener {
        void onDetailClick(int page);
    }

    /**
     * These three values are resolved once, when the class is initialised, through
     * AppUtils.getResources(). Resources must therefore be reachable before the first use of this
     * class, and a later configuration change does not update the values.
     */
    public static int endMargin = AppUtils.getResources().getDimensionPixelSize(R.dimen.re_questionnaire_left);
    /**
     * Resource id used as the key for setTag(int, Object), which stores the option number beside
     * the view's plain tag.
     */
    public static int tagKey = R.id.questionnaireLayout;
    public static int minHeight = AppUtils.getResources().getDimensionPixelSize(R.dimen.re_questionnaire_i2);
    /**
     * Display strings for date and time answers; getAnswerText returns them directly instead of
     * reading them from the answer JSON.
     */
    String dateText = "";
    String timeText = "";

    /**
     * Views created by addHiddenTaggedView, scanned by hideTaggedViews and showHiddenTaggedViews
     * to toggle them by tag.
     */
    List<TextView> taggedViews = new java.util.ArrayList<>();

    /**
     * The plain tag is set only when tag is non-empty, so an empty tag leaves any existing tag in
     * place, while num is always stored under tagKey. With bEndPadding the end margin becomes
     * endMargin, leaving room before a following view in the same row; every box gets minHeight.
     */
    public void styleCheckBox(CheckBox view, String tag, String num, String title, boolean bEndPadding) {
        if (!tag.equals("")) {
            view.setTag(tag);
        }
        view.setTag(tagKey, num);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        view.setTextAppearance(R.style.re_category_item);
        view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        view.setButtonDrawable(AppUtils.getDrawableWithBounds(R.drawable.re_questionnaire_checkbox));
        if (bEndPadding) {
            params.setMarginEnd(endMargin);
        }
        view.setLayoutParams(params);
        view.setMinHeight(minHeight);
        view.setText(title);
    }

    /**
     * Same styling as styleCheckBox, but with the radio button drawable in place of the check box
     * one.
     */
    public void styleRadioButton(RadioButton view, String tag, String num, String title, boolean bEndPadding) {
        if (!tag.equals("")) {
            view.setTag(tag);
        }
        view.setTag(tagKey, num);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        view.setTextAppearance(R.style.re_category_item);
        view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        view.setButtonDrawable(AppUtils.getDrawableWithBounds(R.drawable.re_questionnaire_radioButton_off));
        if (bEndPadding) {
            params.setMarginEnd(endMargin);
        }
        view.setLayoutParams(params);
        view.setMinHeight(minHeight);
        view.setText(title);
    }

    /**
     * Must be called before getAnswerText handles a "date" question, because that branch returns
     * dateText unchanged.
     */
    public void setDateText(String num) {
        dateText = num;
    }

    public void setTimeText(String num) {
        timeText = num;
    }

    /**
     * Sets to GONE each view in taggedViews whose tag string equals tag. A view that is already
     * INVISIBLE or GONE is left as it is. Views added by addHiddenTaggedView always carry a tag,
     * so getTag() is non-null for them.
     */
    public void hideTaggedViews(String tag) {
        for (int i = 0; i < taggedViews.size(); i++) {
            if (taggedViews.get(i).getTag().toString().equals(tag)) {
                if (taggedViews.get(i).getVisibility() == View.VISIBLE) {
                    taggedViews.get(i).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Makes visible each GONE view whose tag matches; a view that is INVISIBLE stays hidden.
     */
    public void showHiddenTaggedViews(String tag) {
        for (int i = 0; i < taggedViews.size(); i++) {
            if (taggedViews.get(i).getTag().toString().equals(tag)) {
                if (taggedViews.get(i).getVisibility() == View.GONE) {
                    taggedViews.get(i).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Maps a question type to the field in the answer JSON that holds its value. Free text, dates
     * and times use answerFreeform; choice and scale types use answerChoice; matrix types use
     * answerMatrix. An unknown type is logged and yields an empty key.
     */
    public String getAnswerKey(String type) {
        String sType = "";
        switch (type) {
            case "text":
            case "date":
            case "time":
                sType = "answerFreeform";
                break;
            case "single_choice":
            case "multiple_choices":
            case "single_choice_with_freeform":
            case "multiple_choices_with_freeform":
            case "scale":
                sType = "answerChoice";
                break;
            case "single_matrix":
            case "multiple_matrix":
            case "single_scale_matrix":
                sType = "answerMatrix";
                break;
            default:
                LogUtils.warn("getAnswerType unresolved type: " + type);
                break;
        }
        return sType;
    }

    /**
     * Returns "" when the answer lacks its type's key or that key holds the empty string. Choice
     * branches prefix each option with a newline so the text starts below the question, while
     * "scale" and matrix text begin without one. Index values from the answer are used directly as
     * positions in the question's options. A missing or out-of-range index therefore throws, and
     * showCheckPage catches the exception.
     */
    public String getAnswerText(JSONObject q, JSONObject answer) throws JSONException {
        String qAnswer = "";
        String type = q.getString("type");
        // This early return also covers date and time: their text is shown only when the answer
        // still has a non-empty answerFreeform.
        if (!answer.has(getAnswerKey(type))) {
            return qAnswer;
        }
        if (answer.has(getAnswerKey(type))) {
            // Only a string value of "" matches here; a numeric or object value is never equal to
            // it, so those values always fall through to the switch.
            if (answer.get(getAnswerKey(type)).equals("")) {
                return qAnswer;
            }
        }
        switch (type) {
            case "text":
                qAnswer = answer.getString(getAnswerKey(type));
                break;
            case "single_choice":
                // answerChoice is an index into the options array; with options
                // ["Red","Green","Blue"] and 1, the text is "\nGreen".
                qAnswer = "\n" + q.getJSONArray("options").getString(answer.getInt(getAnswerKey(type)));
                break;
            case "multiple_choices":
                // answerChoice here is a comma-separated list of indexes; "0,2" with the options
                // above yields " \nRed \nBlue", in the stored order.
                String[] values = ((answer.getString(getAnswerKey(type))).split(","));
                for (int i = 0; i < values.length; i++) {
                    qAnswer += " \n" + q.getJSONArray("options").getString(Integer.parseInt(values[i]));
                }
                break;
            case "single_choice_with_freeform":
                // A non-empty freeform text replaces the chosen option's label; an empty or
                // missing freeform falls back to the option at the answerChoice index.
                if (answer.has("answerFreeform")) {
                    if (!answer.getString("answerFreeform").equals("")) {
                        qAnswer = "\n" + answer.getString("answerFreeform");
                    } else {
                        qAnswer = "\n" + q.getJSONArray("options").getString(answer.getInt(getAnswerKey(type)));
                    }
                } else {
                    qAnswer = "\n" + q.getJSONArray("options").getString(answer.getInt(getAnswerKey(type)));
                }
                break;
            case "multiple_choices_with_freeform":
                // Treats the last option as the freeform slot. The loop lists each chosen index
                // below the last one. The last option is shown only when the freeform text is
                // empty or absent; otherwise the freeform text is appended instead. For options
                // ["A","B","Other"] and "2,0", the text is " \nA\nOther" with an empty freeform,
                // or " \nA\nxyz" with freeform "xyz".
                String[] strings = ((answer.getString(getAnswerKey(type))).split(","));
                JSONArray options = q.getJSONArray("options");
                for (int j = 0; j < strings.length; j++) {
                    int value = Integer.parseInt(strings[j]);
                    if (value < options.length() - 1) {
                        qAnswer += " \n" + options.getString(value);
                    }
                }
                if (answer.has("answerFreeform")) {
                    if (!answer.getString("answerFreeform").equals("")) {
                        qAnswer += "\n" + answer.getString("answerFreeform");
                    } else {
                        // The sort compares the values as numbers, not text, so "10" comes after
                        // "9". The final element is then the largest chosen index, whatever the
                        // stored order.
                        Arrays.sort(strings, (a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
                        int maxIndex = Integer.parseInt(strings[strings.length - 1]);
                        if (maxIndex == options.length() - 1) {
                            qAnswer += "\n" + q.getJSONArray("options").getString(maxIndex);
                        }
                    }
                } else {
                    Arrays.sort(strings, (a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
                    int maxIndex = Integer.parseInt(strings[strings.length - 1]);
                    if (maxIndex == options.length() - 1) {
                        qAnswer += "\n" + q.getJSONArray("options").getString(maxIndex);
                    }
                }
                break;
            case "scale":
                // Scale options form an object keyed by the value as a string, so 3 looks up
                // options["3"]; the text has no leading newline.
                int value = answer.getInt(getAnswerKey(type));
                qAnswer = q.getJSONObject("options").getString(value + "");
                break;
            case "date":
                qAnswer = dateText;
                break;
            case "time":
                qAnswer = timeText;
                break;
            case "multiple_matrix": {
                // answerMatrix maps a target index string to comma-separated choice indexes. Each
                // entry becomes the target name, a newline, then the chosen choice names, each
                // followed by a space. With targets ["Bass"], choices ["x","y","z"] and
                // {"0":"1,2"}, the text is "Bass\ny z ". Entries follow the key iteration order of
                // the answer object and are joined by newlines.
                JSONObject aAnswer = answer.getJSONObject(getAnswerKey(type));
                JSONObject aOptions = q.getJSONObject("options");
                JSONArray ext = aOptions.getJSONArray("targets");
                JSONArray arrChoice = aOptions.getJSONArray("choices");
                for (Iterator<String> iter = aAnswer.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String valuesStr = aAnswer.getString(key);
                    String extName = ext.getString(Integer.parseInt(key));
                    String[] strValue = valuesStr.split(",");
                    String choiceName = "";
                    for (int k = 0; k < strValue.length; k++) {
                        choiceName += arrChoice.getString(Integer.parseInt(strValue[k])) + " ";
                    }
                    if (qAnswer.equals("")) {
                        qAnswer = extName + "\n" + choiceName;
                    } else {
                        qAnswer += "\n" + extName + "\n" + choiceName;
                    }
                }
            }
            break;
            case "single_scale_matrix": {
                // Works like multiple_matrix, but choices is an object keyed by the stored value
                // string, and each target holds a single value.
                JSONObject aAnswer = answer.getJSONObject(getAnswerKey(type));
                JSONObject aOptions = q.getJSONObject("options");
                JSONArray ext = aOptions.getJSONArray("targets");
                JSONObject arrChoice = aOptions.getJSONObject("choices");
                for (Iterator<String> iter = aAnswer.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String valuesStr = aAnswer.getString(key);
                    String extName = ext.getString(Integer.parseInt(key));
                    String choiceName = arrChoice.getString(valuesStr);
                    if (qAnswer.equals("")) {
                        qAnswer = extName + "\n" + choiceName;
                    } else {
                        qAnswer += "\n" + extName + "\n" + choiceName;
                    }
                }

            }
            break;
            case "single_matrix": {
                if (!answer.has(getAnswerKey(type))) {
                    return "";
                }
                // Each target index maps to one choice index; {"0":"2"} gives the name of
                // targets[0] and, on the next line, choices[2].
                JSONObject aAnswer = answer.getJSONObject(getAnswerKey(type));
                JSONObject aOptions = q.getJSONObject("options");
                JSONArray ext = aOptions.getJSONArray("targets");
                JSONArray arrChoice = aOptions.getJSONArray("choices");
                for (Iterator<String> iter = aAnswer.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String valuesStr = aAnswer.getString(key);
                    String extName = ext.getString(Integer.parseInt(key));
                    String choiceName = arrChoice.getString(Integer.parseInt(valuesStr));
                    if (qAnswer.equals("")) {
                        qAnswer = extName + "\n" + choiceName;
                    } else {
                        qAnswer += "\n" + extName + "\n" + choiceName;
                    }
                }
            }
            break;
            default:
                LogUtils.warn("Not find type: " + type);
                break;
        }
        return qAnswer;
    }

    /**
     * Adds a link-coloured "details" line whose click reports page to clickListener.
     */
    private void addDetailButton(Context context, int number, QuestionnaireFragment.QuestionPageFragment questionPageFragment, ClickListener clickListener) {
        TextView textView = new TextView(context);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, AppUtils.getResources().getDimensionPixelSize(R.dimen.re_questionnaire_f4), 0, 0);
        textView.setLayoutParams(params);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        textView.setText(AppUtils.getResources().getString(R.string.re_questionnaire_view_details));
        textView.setTextColor(AppUtils.getResources().getColor(R.color.re_link_cell_blue, null));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onDetailClick(number);
            }
        });

        questionPageFragment.addViewWithScrollCheck(textView);
    }

    /**
     * Appends the answer text in grey; an empty answer still adds a TextView.
     */
    public void addAnswerView(Context context, String answer, QuestionnaireFragment.QuestionPageFragment questionPageFragment) {
        TextView textView = new TextView(context);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        textView.setLayoutParams(params);
        textView.setTextColor(AppUtils.getResources().getColor(R.color.re_info_grey, null));
        textView.setText(answer);

        questionPageFragment.addViewWithScrollCheck(textView);
    }

    /**
     * Replaces the fragment's content with a review of all answers, and does nothing when answers
     * is null or empty. Each answer JSON carries "number", a zero-based question index, and
     * "page". Titles are shown as number+1, and each non-empty answer gets a details link to its
     * page. Any exception stops the rendering and is only logged, so the views already added stay
     * on screen.
     */
    public void showCheckPage(List<JSONObject> answers, QuestionnaireFragment.QuestionPageFragment questionPageFragment, JSONArray questions, ClickListener clickListener) {

        if (answers == null || answers.size() == 0) {
            return;
        }

        // Views are built with the application context, not with the fragment's context.
        Context context = AppUtils.getAppContext();
        try {
            //clear
            questionPageFragment.clearViews();
            // Heading of the review page, added before any question.
            TextView textView = new TextView(context);
            textView.setTextColor(AppUtils.getResources().getColor(R.color.re_info_grey, null));

            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            textView.setTextAppearance(R.style.re_category_item);
            params.setMargins(0, AppUtils.getResources().getDimensionPixelSize(R.dimen.re_questionnaire_f4), 0, 0);
            textView.setLayoutParams(params);
            textView.setText(AppUtils.getResources().getString(R.string.re_questionnaire_invitation_check_answer_title));
            questionPageFragment.addViewWithScrollCheck(textView);
            for (int i = 0; i < answers.size(); i++) {
                int number = answers.get(i).getInt("number");
                int numOutput = number + 1;
                int page = answers.get(i).getInt("page");
                // A title line is added for every answer before deciding whether the answer's own
                // text or its sub-answers follow.
                addTitleByNumber(number, 0, false, questionPageFragment, numOutput + ". ", questions, "");
                // A top-level answer without sub-answers shows its own text and, when that text is
                // non-empty, a details link.
                if (isWithoutSubAnswers(answers.get(i))) {
                    String qAnswer = getAnswerText(questions.getJSONObject(i), answers.get(i));
                    addAnswerView(context, qAnswer, questionPageFragment);
                    if (!qAnswer.equals("")) {
                        addDetailButton(context, page, questionPageFragment, clickListener);
                    }
                }
                if (answers.get(i).has("subAnswers")) {
                    JSONArray subAnswers = answers.get(i).getJSONArray("subAnswers");
                    for (int j = 0; j < subAnswers.length(); j++) {
                        // A "numberless" sub-answer is a group. Its title uses its own "number".
                        // Each nested entry is then titled with its numberLessTitle and matched to
                        // a question two levels down through numberIndex.
                        if (subAnswers.getJSONObject(j).has("numberless")) {
                            int subNumber = subAnswers.getJSONObject(j).getInt("number");
                            addTitleByNumber(number, subNumber, true, questionPageFragment, numOutput + "-" + (subNumber + 1) + ". ", questions, "");

                            JSONArray subAnswers2 = subAnswers.getJSONObject(j).getJSONArray("subAnswers");
                            for (int k = 0; k < subAnswers2.length(); k++) {
                                addTitleByNumber(0, 0, true, questionPageFragment, "", questions, subAnswers2.getJSONObject(k).getString("numberLessTitle"));

                                // "numberIndex" holds "question:subQuestion:subSubQuestion"
                                String numberLess = subAnswers2.getJSONObject(k).getString("numberIndex");
                                // With numberIndex "2:0:1", the question is
                                // questions[2].subQuestions[0].subQuestions[1]; fewer than three
                                // parts throws and ends the rendering.
                                int number1 = Integer.parseInt(numberLess.split(":")[0]);
                                int number2 = Integer.parseInt(numberLess.split(":")[1]);
                                int number3 = Integer.parseInt(numberLess.split(":")[2]);

                                JSONObject q = questions.getJSONObject(number1);
                                q = q.getJSONArray("subQuestions").getJSONObject(number2);
                                q = q.getJSONArray("subQuestions").getJSONObject(number3);
                                String qAnswer = getAnswerText(q, subAnswers2.getJSONObject(k));
                                addAnswerView(context, qAnswer, questionPageFragment);
                                if (!qAnswer.equals("")) {
                                    // Every link in the group uses the parent answer's page.
                                    addDetailButton(context, page, questionPageFragment, clickListener);
                                }
                            }
                        } else {
                            // orgIndex selects the sub-question for both the title and the answer
                            // text; number 2 with orgIndex 1 gives the prefix "3-2. ".
                            int orgIndex = subAnswers.getJSONObject(j).getInt("number");
                            addTitleByNumber(number, orgIndex, true, questionPageFragment, numOutput + "-" + (orgIndex + 1) + ". ", questions, "");
                            // Here the sub-question is looked up by its stored "number", as the
                            // title above is.
                            String qAnswer = getAnswerText(questions.getJSONObject(number).getJSONArray("subQuestions").getJSONObject(orgIndex), subAnswers.getJSONObject(j));
                            addAnswerView(context, qAnswer, questionPageFragment);
                            if (!qAnswer.equals("")) {
                                addDetailButton(context, page, questionPageFragment, clickListener);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches JSON and number-parsing errors from getAnswerText and from the lookups
            // alike; nothing is rethrown.
            LogUtils.error("showCheckPage Exception: " + e.toString());
        }
    }

    /**
     * True when the answer has no subAnswers array, so its own answer fields are shown.
     */
    private static boolean isWithoutSubAnswers(JSONObject item) {
        return !item.has("subAnswers");
    }

    /**
     * A non-empty titleOverride is used verbatim as the title and no question is looked up. Otherwise
     * origin_index, and sub_index when isSubQuestion is true, must point to an existing question.
     */
    public void addTitleByNumber(int origin_index, int sub_index, boolean isSubQuestion, QuestionnaireFragment.QuestionPageFragment questionPageFragment, String numOutput, JSONArray questions, String titleOverride) {
        // A null question list adds nothing; other failures are caught below.
        if (questions == null) {
            return;
        }
        Context context = AppUtils.getAppContext();

        try {
            String title = titleOverride;
            // With no override, the question, or its sub-question at sub_index, supplies the
            // title, prefixed with numOutput unless it has "numberlessMain". numOutput already
            // ends with a space, so "2. " and "Title" give "2.  Title". An override ignores
            // numOutput.
            if (titleOverride.equals("")) {
                JSONObject question = questions.getJSONObject(origin_index);

                if (isSubQuestion)
                    question = questions.getJSONObject(origin_index).getJSONArray("subQuestions").getJSONObject(sub_index);

                if (question.has("numberlessMain")) {
                    title = question.getString("title");
                } else {
                    title = numOutput + " " + question.getString("title");
                }
            }
            TextView textView = new TextView(context);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            textView.setTextAppearance(R.style.re_category_item);
            params.setMargins(0, AppUtils.getResources().getDimensionPixelSize(R.dimen.re_questionnaire_f4), 0, 0);
            textView.setLayoutParams(params);
            textView.setText(title);
            questionPageFragment.addViewWithScrollCheck(textView);
        } catch (Exception e) {
            // A missing question or title is only logged, and no view is added for it.
            LogUtils.infoWithTag("info", "questionnaire setTitleByNumber e: " + e.toString());
        }
    }

    /**
     * Appends options numbered from 1. The options object is used in its key iteration order;
     * optionsArray is used only when that object is null or empty. The last option gets a bottom
     * margin; three options give "1.X", "2.Y", "3.Z", with the margin on "3.Z". Nothing is added
     * when both sources are empty.
     */
    public void addNumberedOptions(JSONObject options, JSONArray optionsArray, QuestionnaireFragment.QuestionPageFragment questionPageFragment, Context context) throws JSONException {
        if (options != null && options.length() > 0) {
            int indexOption = 0;

            for (Iterator<String> it = options.keys(); it.hasNext(); ) {
                // Incremented before use, so numbering starts at 1 and equals options.length() on
                // the last key.
                indexOption++;
                String key = it.next();
                String option = options.getString(key);
                TextView tvOption = new TextView(context);
                tvOption.setTextAppearance(R.style.re_category_item);
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvOption.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                tvOption.setTextDirection(View.TEXT_DIRECTION_LOCALE);

                if (indexOption == options.length()) {
                    params.setMargins(0, 0, 0, AppUtils.getResources().getDimensionPixelSize(R.dimen.re_questionnaire_b2));
                }
                tvOption.setLayoutParams(params);
                tvOption.setText(indexOption + "." + option);
                questionPageFragment.addViewWithScrollCheck(tvOption);
            }
        } else if (optionsArray != null && optionsArray.length() > 0) {
            for (int indexOption = 0; indexOption < optionsArray.length(); indexOption++) {
                String option = optionsArray.getString(indexOption);
                TextView tvOption = new TextView(context);
                tvOption.setTextAppearance(R.style.re_category_item);
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvOption.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                tvOption.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                if (indexOption == optionsArray.length() - 1) {
                    params.setMargins(0, 0, 0, AppUtils.getResources().getDimensionPixelSize(R.dimen.re_questionnaire_b2));
                }
                tvOption.setLayoutParams(params);
                // Concatenation runs left to right, so indexOption + 1 is added as numbers first:
                // index 0 gives "1.".
                tvOption.setText(indexOption + 1 + "." + option);
                questionPageFragment.addViewWithScrollCheck(tvOption);
            }
        }
    }


    /**
     * Builds and shows the entrance dialog on the main thread through MainHandler, so callers on
     * other threads can use it. The dialog ignores back presses and outside taps, so closing it
     * takes the close or accept button.
     */
    private void showEntranceDialog(long startTimeMs, long endTimeMs, ProjectManagerFragment projectManagerFragment) {
        android.os.Handler h1 = MainHandler.getInstance();
        h1.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = AppUtils.getActivity().getLayoutInflater();
                View openDialogView = inflater.inflate(R.layout.view_questionnaire_entrance, null);

                Dialog dialog = DialogNormal.createDialog(AppUtils.getActivity(), openDialogView);

                EmphasizedClickableTextView view_questionnaire_entrance_link = openDialogView.findViewById(R.id.view_questionnaire_entrance_link);

                final TextView tvTitle = (TextView) openDialogView.findViewById(R.id.view_questionnaire_entrance_title);
                final TextView tvClose = (TextView) openDialogView.findViewById(R.id.im_negative_button);
                final TextView tvAccept = (TextView) openDialogView.findViewById(R.id.im_positive_button);
                Calendar calendarS = Calendar.getInstance();
                calendarS.setTimeInMillis(startTimeMs);

                Calendar calendarE = Calendar.getInstance();
                calendarE.setTimeInMillis(endTimeMs);

                // While offline, the policy link only shows a network error; otherwise it opens
                // the privacy policy page, passing the list page name as the origin.
                view_questionnaire_entrance_link.setEmphasizedClickedListener((View v) -> {
                    if (NetworkUtils.isOffline(AppUtils.getAppContext())) {
                        ErrorDialogHelper.showErrorDialog(ErrorType.ERROR_NET, projectManagerFragment.getParentFragmentManager());
                        return;
                    }
                    SinglePagePrivacyPolicyFragment singlePagePrivacyPolicyFragment = new SinglePagePrivacyPolicyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(PageNames.FROM_PAGE_KEY, AnalyticsEvents.getListPageName());
                    singlePagePrivacyPolicyFragment.setArguments(bundle);
                    singlePagePrivacyPolicyFragment.navigateHome();
                });

                // Calendar.MONTH is zero-based, hence the +1. The string receives year, month,
                // day, hour, minute and second of the start time, then of the end time, in the
                // device's default time zone.
                tvTitle.setText(AppUtils.getFormattedString(R.string.v4_questionnaire_entrance_content, calendarS.get(Calendar.YEAR), calendarS.get(Calendar.MONTH) + 1, calendarS.get(Calendar.DAY_OF_MONTH)
                        , calendarS.get(Calendar.HOUR_OF_DAY), calendarS.get(Calendar.MINUTE), calendarS.get(Calendar.SECOND),
                        calendarE.get(Calendar.YEAR), calendarE.get(Calendar.MONTH) + 1, calendarE.get(Calendar.DAY_OF_MONTH)
                        , calendarE.get(Calendar.HOUR_OF_DAY), calendarE.get(Calendar.MINUTE), calendarE.get(Calendar.SECOND)));

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // Listeners are attached after show(); both buttons dismiss the dialog, and accept
                // then opens the questionnaire from projectManagerFragment.
                dialog.show();

                tvClose.setOnClickListener(v -> {
                    dialog.dismiss();
                });

                tvAccept.setOnClickListener(v -> {
                    dialog.dismiss();
                    QuestionnaireFragment qF = new QuestionnaireFragment();
                    qF.attachTo(projectManagerFragment, null, AnalyticsEvents.getListPageName());
                });
            }
        });
    }

    /**
     * Decides whether the questionnaire menu entry is needed and whether to show the entrance
     * dialog, using server time from responseMax. It relies on these preferences: VERSION_INFO_KEY
     * holds {questionnaireId, expiryTimeMs} of the last offered questionnaire. MENU_KEY holds
     * "need" or "notNeed". QUES_ENTRANCE_SHOW holds "showed" once the final-week reminder is
     * spent. QUES_COMPLETED lists finished ids. An empty id, a completed id or a questionnaire not
     * yet started sets "notNeed".
     */
    public void checkAndShowEntrance(String questionnaireId, JSONObject responseMax, ProjectManagerFragment projectManagerFragment) throws JSONException {
        String lastVerInfo = PreferenceStore.getString(QuestionnaireManager.VERSION_INFO_KEY, "");
        String completeIds = PreferenceStore.getString("QUES_COMPLETED", "");
        LogUtils.info("questionnaire completesStr: " + completeIds);
        LogUtils.info("questionnaire lastInfo: " + lastVerInfo);
        if (!questionnaireId.equals("")) {
            // A plain substring test on the stored string of completed ids.
            if (completeIds.contains(questionnaireId)) {
                LogUtils.error("This questionnaire has been done before");
                PreferenceStore.putString(QuestionnaireManager.MENU_KEY, "notNeed");
            } else {
                //get install first start date.
                long startDate = Long.parseLong(PreferenceStore.getString("APP_FIRST_START", ""));
                // startDate is the first-launch time in milliseconds read from APP_FIRST_START; it
                // is compared with the server's currentTimeMs, not with the device clock.
                long currentTimeMs = responseMax.getLong("currentTimeMs");
                long oneWeekMs = DateUtils.weekMillis;
                // Only the first entry of the status array supplies the start and expiry times.
                long startTimeMs = responseMax.getJSONArray("status").getJSONObject(0).getLong("startTimeMs");
                long expiryTimeMs = responseMax.getJSONArray("status").getJSONObject(0).getLong("expiryTimeMs");

                if (currentTimeMs < startTimeMs) {
                    PreferenceStore.putString(QuestionnaireManager.MENU_KEY, "notNeed");
                    LogUtils.info("questionnaire not start yet ");
                } else {
                    String currentVerId = "";
                    if (!lastVerInfo.equals("")) {
                        JSONObject json = new JSONObject(lastVerInfo);
                        currentVerId = json.getString("questionnaireId");
                    }
                    boolean isSameVer = currentVerId.equals(questionnaireId);
                    // A questionnaire id not yet recorded is offered only if the app first started
                    // at least oneWeekMs before the server time. Otherwise only the menu is set
                    // and VERSION_INFO_KEY stays unchanged, so the next call evaluates the id as
                    // new again.
                    if (!isSameVer) {
                        //Show menu
                        PreferenceStore.putString(QuestionnaireManager.MENU_KEY, "need");
                        if (startDate <= currentTimeMs && (currentTimeMs - startDate) >= oneWeekMs) {

                            if (currentTimeMs > expiryTimeMs) {
                                LogUtils.error("questionnaire currentTimeMs > expiryTimeMs");
                                //expired
                                PreferenceStore.putString(QuestionnaireManager.MENU_KEY, "notNeed");
                            } else {
                                LogUtils.error("questionnaire start show entrance dialog");
                                //show entrance dialog
                                JSONObject verInfoJson = new JSONObject();
                                verInfoJson.put("questionnaireId", questionnaireId);
                                verInfoJson.put("expiryTimeMs", expiryTimeMs);
                                // Recording the id before showing the dialog sends later calls
                                // into the same-version branch, so this first dialog appears once
                                // per id.
                                PreferenceStore.putString(QuestionnaireManager.VERSION_INFO_KEY, verInfoJson.toString());

                                showEntranceDialog(startTimeMs, expiryTimeMs, projectManagerFragment);

                                // If less than a week remains at the first showing, the final-week
                                // reminder is marked as spent; with expiry 3 days away, no second
                                // dialog follows. Otherwise the flag is cleared so that the
                                // reminder can fire later.
                                if ((expiryTimeMs - currentTimeMs) < oneWeekMs) {
                                    PreferenceStore.putString("QUES_ENTRANCE_SHOW", "showed");
                                } else {
                                    PreferenceStore.putString("QUES_ENTRANCE_SHOW", "");
                                }
                            }
                        } else {
                            LogUtils.error("questionnaire less than a week since start");
                        }
                    } else {
                        //current version has shown
                        String stateStr = PreferenceStore.getString("QUES_ENTRANCE_SHOW", "");

                        // For an id already offered, the dialog is shown once more when the expiry
                        // is less than oneWeekMs away and QUES_ENTRANCE_SHOW is still empty.
                        if (expiryTimeMs - currentTimeMs < oneWeekMs) {
                            if (stateStr.equals("")) {
                                if (!completeIds.contains(questionnaireId)) {
                                    LogUtils.error("questionnaire QUES_WEEK_BEFORE_END");
                                    showEntranceDialog(startTimeMs, expiryTimeMs, projectManagerFragment);
                                    PreferenceStore.putString("QUES_ENTRANCE_SHOW", "showed");
                                }
                            }
                        }
                    }
                }
            }
        } else {
            //not questionnaire now, set menu not need
            PreferenceStore.putString(QuestionnaireManager.MENU_KEY, "notNeed");
        }
    }

    /**
     * Uses the device clock rather than server time. Once the stored expiryTimeMs has passed, the
     * menu is set to "notNeed" and VERSION_INFO_KEY is cleared, so checkAndShowEntrance treats the
     * same id as new on its next call. Malformed stored JSON is only logged.
     */
    public void clearExpiredEntrance() {
        String lastInfo = PreferenceStore.getString(QuestionnaireManager.VERSION_INFO_KEY, "");
        LogUtils.error("getQuestionnaireIdAndVer setMenuExpiry-lastInfo: " + lastInfo);
        if (!lastInfo.equals("")) {
            try {
                JSONObject json = new JSONObject(lastInfo);
                long expiredMs = json.getLong("expiryTimeMs");
                long currentTimeMs = System.currentTimeMillis();

                if (currentTimeMs > expiredMs) {
                    PreferenceStore.putString(QuestionnaireManager.MENU_KEY, "notNeed");
                    PreferenceStore.putString(QuestionnaireManager.VERSION_INFO_KEY, "");
                }
            } catch (JSONException e) {
                LogUtils.error("getQuestionnaireIdAndVer JSONException: " + e);
            }
        }
    }

    /**
     * Adds a hidden, link-coloured reasons heading carrying tag and registers it in taggedViews,
     * so that showHiddenTaggedViews(tag) can reveal it later.
     */
    public void addHiddenTaggedView(QuestionnaireFragment.QuestionPageFragment questionPageFragment, String tag) {
        TextView textView = new TextView(AppUtils.getAppContext());
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, AppUtils.getResources().getDimensionPixelSize(R.dimen.re_questionnaire_f4));
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        textView.setTag(tag);
        textView.setTextAppearance(R.style.re_category_item);
        textView.setTextColor(AppUtils.getResources().getColor(R.color.re_link_cell_blue, null));
        textView.setLayoutParams(params);
        textView.setText(AppUtils.getResources().getString(R.string.re_questionnaire_reasons_title));
        textView.setVisibility(View.GONE);

        taggedViews.add(textView);
        questionPageFragment.addViewWithScrollCheck(textView);
    }

    /**
     * Adds the grey questionnaire title after the fragment's current content.
     */
    public void addHeaderView(QuestionnaireFragment.QuestionPageFragment questionPageFragment) {
        TextView introTitle = new TextView(AppUtils.getAppContext());
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, AppUtils.getResources().getDimensionPixelSize(R.dimen.re_questionnaire_f4), 0, 0);
        introTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        introTitle.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        introTitle.setTextAppearance(R.style.re_category_item);
        introTitle.setTextColor(AppUtils.getResources().getColor(R.color.re_info_grey, null));
        introTitle.setLayoutParams(params);
        introTitle.setText(AppUtils.getResources().getString(R.string.re_questionnaire_title));
        questionPageFragment.addViewWithScrollCheck(introTitle);
    }
}
