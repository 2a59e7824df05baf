/*
 * Tracks questionnaire answers in progress and builds the payload sent for submission, keeping
 * state in encrypted shared preferences. saveAnswersToApp walks the questions of one page and
 * checks each answer with validateAnswer. It merges answered ones into a saved array keyed by
 * question number and stores the buildSubmitData result under QUESTIONS_KEY. buildSubmitData sorts
 * answers by number and either embeds them or encrypts them with a fresh AES key. addAllDoneFlag
 * and stripExtraFields add and later remove bookkeeping fields on nested question objects, and
 * markCompleted records finished questionnaires by id. The prefs field is created on first write,
 * so reads return defaults until initEncryptedPrefs or a put has run.
 */
package jp.co.draratro.mc.musicpro.util.questionnaire;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.CryptUtil;
import jp.co.draratro.mc.musicpro.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireManager {
    public static String QUESTIONS_KEY = "QUES_QUESTIONS";
    public static String MENU_KEY = "QUES_MENU";
    public static String VERSION_INFO_KEY = "QUES_VER_INFO";
    public static final String COMPLETED_KEY = "QUES_COMPLETED";
    public static final String PREFS_NAME = "questionnaire_shared_prefs";
    public static final String ENTRANCE_SHOW_KEY = "QUES_ENTRANCE_SHOW";
    /**
     * Key read by sortByNumber to order answers.
     */
    private final String numberKey = "number";

    public void addAllDoneFlag(boolean isSub, int mainAnswerIndex, int pageIndex, String pathIndex, int allDoneNumber, List<JSONObject> questionsNeedSubmit) {
        try {
            // A non-empty pathIndex such as "2:1:0" targets the first sub-answer of the second
            // sub-answer of the third question, and isSub, mainAnswerIndex and pageIndex are then
            // ignored.
            if (!pathIndex.equals("")) {//deep under numberless question.
                int page = Integer.parseInt(pathIndex.split(":")[0]);
                int answerIndex = Integer.parseInt(pathIndex.split(":")[1]);
                int subAnswerIndex = Integer.parseInt(pathIndex.split(":")[2]);
                JSONObject data = questionsNeedSubmit.get(page).getJSONArray("subAnswers").getJSONObject(answerIndex).getJSONArray("subAnswers").getJSONObject(subAnswerIndex);
                // Only the first allDoneNumber written for an object sticks, and later calls for
                // the same object leave it unchanged.
                if (!data.has("allDoneNumber")) {
                    data.put("allDoneNumber", allDoneNumber);
                }
                return;

            }
            if (!isSub) {// main question
                if (!questionsNeedSubmit.get(pageIndex).has("allDoneNumber")) {
                    questionsNeedSubmit.get(pageIndex).put("allDoneNumber", allDoneNumber);
                }
            } else {//sub question
                //mainAnswerIndex start from 1，question start from 0
                JSONObject mainQuestion = questionsNeedSubmit.get(mainAnswerIndex - 1).getJSONArray("subAnswers").getJSONObject(pageIndex);
                if (!mainQuestion.has("allDoneNumber")) {
                    mainQuestion.put("allDoneNumber", allDoneNumber);
                }
            }
        } catch (JSONException e) {
            LogUtils.error("questionnaire AddMatrixAllDoneFlag JSONException : " + e.toString());
            // A malformed path or a missing nested array is rethrown unchecked, so the caller sees
            // the failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes bookkeeping keys in place at three levels. Top-level items lose allDoneNumber and
     * mandatory, and their subAnswers entries also lose numberless. Children of numberless entries
     * also lose numberIndex and numberLessTitle, and because the array is modified in place the
     * caller's objects change.
     */
    public void stripExtraFields(JSONArray data) {
        try {

            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);

                if (item.has("allDoneNumber")) {
                    item.remove("allDoneNumber");
                }
                if (item.has("mandatory")) {
                    item.remove("mandatory");
                }
                //LevelSecond
                if (item.has("subAnswers")) {
                    JSONArray items = item.getJSONArray("subAnswers");
                    //LevelThird
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject sub = items.getJSONObject(j);
                        if (sub.has("numberless")) {
                            JSONArray subs = sub.getJSONArray("subAnswers");
                            for (int k = 0; k < subs.length(); k++) {
                                subs.getJSONObject(k).remove("numberIndex");
                                subs.getJSONObject(k).remove("numberLessTitle");
                                if (subs.getJSONObject(k).has("allDoneNumber")) {
                                    subs.getJSONObject(k).remove("allDoneNumber");
                                }
                                if (subs.getJSONObject(k).has("mandatory")) {
                                    subs.getJSONObject(k).remove("mandatory");
                                }

                            }

                        }
                        if (sub.has("allDoneNumber")) {
                            sub.remove("allDoneNumber");
                        }
                        if (sub.has("mandatory")) {
                            sub.remove("mandatory");
                        }
                        // numberless goes only after its children are handled, since its presence
                        // is what selects them.
                        sub.remove("numberless");
                    }

                }
            }
        } catch (Exception e) {
            // A failure stops stripping part way, so earlier items are stripped and later ones are
            // left as they were.
            LogUtils.error("deleteExtraString Exception: " + e.toString());
        }
    }

    /**
     * Maps each questionnaire id to its completed version. It is empty when nothing is stored or
     * prefs is not yet created, and malformed stored text throws JSONException.
     */
    public JSONObject getCompletedData() throws JSONException {
        JSONObject result = new JSONObject();
        String storedString = getStoredString(COMPLETED_KEY, "");
        if (storedString == null || storedString.equals("")) {
            return result;
        }
        result = new JSONObject(storedString);
        return result;
    }

    /**
     * onAnswered fires only for mandatory entries that pass, and onUnanswered only for mandatory
     * entries that fail.
     */
    public interface AnswerCallback {
        void onAnswered(String content);
        void onUnanswered(String content);
    }
    public JSONObject buildSubmitData(String quesId,int version,JSONArray answers,boolean directEncrypt){
        JSONObject result = new JSONObject();
        try {
            result.put("questionnaireId",quesId);
            result.put("lang",LanguageCodes.getLanguageCode(AppUtils.getAppContext()));
            result.put("version",version);

            // Sorting by number sends answers in question order whatever order they were saved in.
            JSONArray sortedQues = sortByNumber(answers);

            if (!directEncrypt) {
                result.put("answers",sortedQues);
            } else {
                // Answers are AES-CBC encrypted with a freshly generated key string. That key goes
                // into "key" after CryptUtil.decryptRsaPublic, and "answers" becomes a Base64
                // string instead of an array.
                String key = CryptUtil.generateKeyAndIv();
                String encryptAesCbcStr = CryptUtil.encryptAesCbcBase64(sortedQues.toString(), key);

                String encryptKey = CryptUtil.decryptRsaPublic(key);
                result.put("key", encryptKey);
                result.put("answers", encryptAesCbcStr);
            }

        }catch (Exception e){
            // Any failure is logged and the partly filled object is returned, so it may lack later
            // fields.
            LogUtils.error("questionnaire getSubmitData exception:  "+e.toString());
        }
        return result;
    }
    /**
     * Encrypted store shared by every read and write; it stays null until initEncryptedPrefs
     * succeeds.
     */
    SharedPreferences prefs = null;

    public void initEncryptedPrefs(Context context) {
        // After the first success, later calls return at once and ignore the context they are
        // given.
        if (prefs != null) {
            return;
        }
        try {
            String name = PREFS_NAME;
            // MasterKeys creates the master key on first use. Preference names are encrypted with
            // AES256-SIV and values with AES256-GCM.
            prefs = EncryptedSharedPreferences.create(
                    name,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        } catch (Exception e) {
            // On failure prefs stays null, so puts drop their data and reads return their
            // defaults.
            Log.i("info", "initEncryptedSharedPreferences e:" + e.toString());
        }
    }


    /**
     * Returns false when parsing fails or when a submit finds unanswered mandatory entries.
     * Otherwise saved is updated in place, stored, and true is returned.
     */
    public boolean saveAnswersToApp(int currentPage, JSONArray saved, List<JSONObject> originQuestions, String quesId, int version, boolean isSubmit, AnswerCallback callback) {

        List<String> unanswered = new ArrayList<>();
        try {
            for (int i = 0; i < originQuestions.size(); i++) {
                JSONObject question = originQuestions.get(i);
                // Only this page's questions are checked; entries in saved from other pages stay
                // as they are.
                if (question.getInt("page") != currentPage) {
                    continue;
                }
                // Question numbers are zero-based and titles one-based, so number 0 becomes "Q1"
                // and its sub-answer number 2 becomes "1-3".
                int number = question.getInt("number") + 1;
                String title = "Q" + number;
                if (question.has("subAnswers")) {
                    JSONArray subAnswers = question.getJSONArray("subAnswers");
                    // Copies are made through toString, so removing fields never alters
                    // originQuestions.
                    JSONObject mainCopy = new JSONObject(question.toString());
                    mainCopy.remove("subAnswers");
                    JSONArray validSubAnswers = new JSONArray();
                    boolean hasValidSubAnswers = false;
                    for (int j = 0; j < subAnswers.length(); j++) {
                        boolean mandatory = false;
                        String subTitle = number + "-" + (subAnswers.getJSONObject(j).getInt("number") + 1);
                        // A numberless entry groups further answers. Each child is checked under
                        // its own numberIndex title, and only valid children go into a copy of the
                        // group.
                        if (subAnswers.getJSONObject(j).has("numberless")) {
                            JSONArray nlSubAnswers = subAnswers.getJSONObject(j).getJSONArray("subAnswers");

                            JSONObject nlCopy = new JSONObject(subAnswers.getJSONObject(j).toString());
                            nlCopy.remove("subAnswers");
                            JSONArray validNumberLess = new JSONArray();
                            for (int k = 0; k < nlSubAnswers.length(); k++) {
                                String nlTitle = nlSubAnswers.getJSONObject(k).getString("numberIndex");
                                boolean isValid = validateAnswer(nlSubAnswers.getJSONObject(k), nlTitle, unanswered, callback);
                                if (isValid) {
                                    validNumberLess.put(nlSubAnswers.getJSONObject(k));
                                    LogUtils.info("questionnaire validNumberLess PUT :  " + nlSubAnswers.getJSONObject(k).toString());
                                }
                            }
                            if (validNumberLess.length() > 0) {
                                nlCopy.put("subAnswers", validNumberLess);
                                nlCopy.remove("mandatory");
                                validSubAnswers.put(nlCopy);
                                LogUtils.info("validNumberLess:  " + nlCopy);
                                hasValidSubAnswers = true;
                            }
                        } else {
                            boolean isValid = validateAnswer(subAnswers.getJSONObject(j), subTitle, unanswered, callback);
                            // Here mandatory holds whether the sub-answer passed validation. It
                            // stays false for numberless entries, so they are not added a second
                            // time below.
                            mandatory = isValid;
                        }
                        if (mandatory) {
                            JSONObject subCopy = new JSONObject(subAnswers.getJSONObject(j).toString());
                            subCopy.remove("mandatory");
                            validSubAnswers.put(subCopy);
                            hasValidSubAnswers = true;
                        }
                    }

                    // The main question is saved only with at least one valid sub-answer. An entry
                    // already in saved is not removed when all of its sub-answers are now empty.
                    if (hasValidSubAnswers) {
                        mainCopy.put("subAnswers", validSubAnswers);
                        mainCopy.remove("mandatory");
                        mainCopy.remove("page");
                        int pageIndex = mainCopy.getInt("number");
                        boolean isExist = false;
                        // An entry with the same number is replaced, so saving a page again
                        // overwrites it rather than duplicating it, and with no match the copy is
                        // appended.
                        for (int x = 0; x < saved.length(); x++) {
                            if (pageIndex == saved.getJSONObject(x).getInt("number")) {
                                saved.put(x, mainCopy);
                                isExist = true;
                            }

                        }
                        if (!isExist) {
                            saved.put(mainCopy);
                        }
                    }
                } else {//No subAnswers
                    if (validateAnswer(question, title, unanswered, callback)) {
                        JSONObject copy = new JSONObject(question.toString());
                        copy.remove("mandatory");
                        copy.remove("page");
                        int index = copy.getInt("number");
                        boolean isExist = false;
                        for (int x = 0; x < saved.length(); x++) {
                            if (index == saved.getJSONObject(x).getInt("number")) {
                                saved.put(x, copy);
                                isExist = true;
                            }
                        }
                        if (!isExist) {
                            saved.put(copy);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.errorWithTag("info", "saveAnswerToApp Exception: " + e.toString());
            return false;
        }
        // Unanswered mandatory entries block only a submit. A plain page save still stores what is
        // valid, while a submit shows the info dialog and stores nothing.
        if (unanswered.size() > 0 && isSubmit) {
            CommonDialogs.showInfoDialog();
            return false;
        }

        // Stored in payload form with answers as a plain array, so the saved state already carries
        // questionnaireId, lang and version.
        JSONObject submitData = buildSubmitData(quesId, version, saved, false);
        putStoredString(QuestionnaireManager.QUESTIONS_KEY, submitData.toString());
        LogUtils.infoWithTag("info","questionnaire save data at page: " + currentPage + "   DATA " + submitData.toString());
        return true;
    }


    /**
     * Stores the version for each questionnaire id, so a later version overwrites an earlier one.
     * Also clears the in-progress answers. The completed map is read from and written to the
     * encrypted prefs, and is also copied through PreferenceStore.
     */
    public void markCompleted(String quesId, int version) {
        try {
            JSONObject completed = getCompletedData();
            completed.put(quesId, version);

            LogUtils.debug("saveCompletedQues: " + completed.toString());
            putStoredString(COMPLETED_KEY, completed.toString());
            PreferenceStore.putString(COMPLETED_KEY, completed.toString());
            PreferenceStore.putString(MENU_KEY, "notNeed");

            putStoredString(QuestionnaireManager.QUESTIONS_KEY, "");
        } catch (Exception e) {
            LogUtils.error("saveCompletedQues: " + e.toString());
        }
    }
    /**
     * The answer is any non-empty value under a key other than the bookkeeping ones, and when
     * several exist the last in key order wins.
     */
    private boolean validateAnswer(JSONObject data, String title, List<String> unanswered, AnswerCallback callback) throws JSONException {
        LogUtils.infoWithTag("info","questionnaire checkAnswer "+data.toString());
        Iterator<String> keys = data.keys();

        String answerKey = "";
        String answerValue = "";
        while(keys.hasNext()) {
            String key = keys.next();
            String value = data.getString(key);
            if (!key.equals("number") && !key.equals("mandatory") && !key.equals("page") && !key.equals("allDoneNumber") && !key.equals("numberIndex") && !key.equals("numberLessTitle")) {
                if (!TextUtils.isEmpty(value)) {
                    answerKey = key;
                    answerValue = value;
                }
            }
        }

        // An entry without mandatory is treated as optional.
        boolean hasMandatory = data.has("mandatory");
        boolean mandatory = false;
        if (hasMandatory) {
            mandatory = data.getBoolean("mandatory");
        }


        boolean matrixAllDone;
        // A mandatory matrix must have allDoneNumber rows answered: allDoneNumber 3 with two
        // entries in answerMatrix fails here.
        if (mandatory && data.has("allDoneNumber")) {
            matrixAllDone = isMatrixAllDone(data);
            if (!matrixAllDone) {
                unanswered.add(title);
                if (callback != null) {
                    callback.onUnanswered(title);
                }
                return false;
            }
        }

        // "{}" is the text of an empty matrix object, so it counts as no answer.
        if(mandatory && (answerValue.equals("") || answerValue.equals("{}"))){
            unanswered.add(title);
            if (callback != null) {
                callback.onUnanswered(title);
            }
            return false;
        }
        if(mandatory){
            if (callback != null) {
                callback.onAnswered(title);
            }

        }
        // An optional matrix left empty is not kept.
        if (!mandatory && answerKey.equals("answerMatrix") && answerValue.equals("{}")) {
            return false;
        }
        if (!answerValue.equals("")) {
            return true;
        } else {
            return false;
        }

    }
    private boolean isMatrixAllDone(JSONObject data) {

        try {
            int allDoneNumber = data.getInt("allDoneNumber");
            JSONObject answerMatrix = data.getJSONObject("answerMatrix");
            // The row count must equal allDoneNumber exactly, and a missing or non-object
            // answerMatrix counts as not done.
            return answerMatrix.length() == allDoneNumber;
        } catch (Exception e) {
            LogUtils.error("checkMatrix: " + e.toString() + "  DATA " + data.toString());
            return false;
        }
    }

    public void putStoredString(String key, String value) {
        // The store is created on demand with the app context; apply writes asynchronously.
        if (prefs == null) {
            initEncryptedPrefs(AppUtils.getAppContext());
        }
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value).apply();
    }

    /**
     * Unlike putStoredString, this does not initialise prefs, so initEncryptedPrefs or a put must
     * come first. Without prefs it returns defVal.
     */
    public String getStoredString(String key, String defVal) {
        if (prefs == null) {
            return defVal;
        }
        return prefs.getString(key, defVal);
    }

    /**
     * Returns a new array in ascending order of number, so 2, 0, 1 come out as 0, 1, 2. The input
     * array keeps its order, and Collections.sort is stable, so equal numbers keep their relative
     * order.
     */
    public JSONArray sortByNumber(JSONArray originalJsonArray) throws JSONException {
        JSONArray newJsonArray = new JSONArray();

        List<JSONObject> jsonObjects = new ArrayList<>();
        for (int i = 0; i < originalJsonArray.length(); i++) {
            jsonObjects.add(originalJsonArray.getJSONObject(i));
        }

        Collections.sort(jsonObjects, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                Integer keyA = 0;
                Integer keyB = 0;
                try {
                    keyA = Integer.parseInt(o1.getString(numberKey));
                    keyB = Integer.parseInt(o2.getString(numberKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Negating the swapped comparison gives plain ascending order.
                return -Integer.compare((int) keyB, (int) keyA);
            }
        });
        for (int i = 0; i < originalJsonArray.length(); i++) {
            newJsonArray.put(jsonObjects.get(i));
        }
        return newJsonArray;
    }

}
