/*
 * Runs an in-app questionnaire. From an intro screen it fetches the current questionnaire's ID and
 * version and restores any saved answers for that ID. It then downloads the questions, groups them
 * by page, and shows one QuestionPageFragment per page in a swipe-disabled ViewPager2, followed by
 * one final confirmation page. Each page builds its input views from question JSON and writes
 * every change into answer objects reached through the static answerList: top-level answers sit at
 * the index of their question number, and sub-question answers sit in a nested subAnswers array.
 * Next, Back and onPause persist those answers through QuestionnaireManager; Submit stores and
 * posts them and, on a success result, returns to the intro. The static answerList, answerData,
 * questionnaireStore and questionnaireUi are shared by the host and every page, so attachTo must
 * run first to supply the context, and initHistory must run before any page is built.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.idd.PageNames;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import jp.co.draratro.mc.musicpro.ui.view.FlowRadioGroup;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.WaitDialogManager;
import jp.co.draratro.mc.musicpro.util.questionnaire.DateUtils;
import jp.co.draratro.mc.musicpro.util.questionnaire.LanguageCodes;
import jp.co.draratro.mc.musicpro.util.questionnaire.OnToggleListener;
import jp.co.draratro.mc.musicpro.util.questionnaire.QuestionnaireAnswerHelper;
import jp.co.draratro.mc.musicpro.util.questionnaire.QuestionnaireManager;
import jp.co.draratro.mc.musicpro.util.questionnaire.QuestionnaireView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown on top of another fragment through attachTo, which adds it to the parent's container and
 * hides the parent; closeFragment removes it and shows the parent again.
 */
public class QuestionnaireFragment extends CoreFragment {

    // --- Data ---
    private static QuestionnaireManager questionnaireStore; // 回答履歴の保存・読み出し

    /**
     * Built in initHistory from the saved answers. While views are built, its getSingleTextData
     * supplies text to pre-fill and its apply methods receive each choice view; getAnswerFromList
     * maps a numberIndex tag to its answer object.
     */
    private static QuestionnaireAnswerHelper answerData;
    /**
     * Cleared in createPages and refilled as pages create their views: addQuestionView appends one
     * object per top-level question, so index n must hold question number n, which every lookup by
     * number assumes.
     */
    private static List<JSONObject> answerList = new ArrayList<>(); //回答
    private static int minHeightRes = ResourceIds.Drawable2.questionnaire_edit_min_height; //回答テキストの最小高さ
    /**
     * Overwritten in onCreateView with QuestionnaireView.tagKey; page listeners read a view's item
     * ID with getTag(tagKey).
     */
    private static int tagKey = 1; //タグのキー

    /**
     * Shared by the host and all pages for headers, hidden markers, choice styling and the
     * confirmation page, so page code reaches it without a reference to the host.
     */
    private static QuestionnaireView questionnaireUi = new QuestionnaireView();

    private LinearLayout loadingView;
    private Button closeButton;
    private ConstraintLayout introLayout;
    private ConstraintLayout contentLayout;
    private TextView pageIndicator;
    private ViewPager2 pager;
    private Button nextButton;
    private Button submitButton;

    private ImageButton backButton;
    private ConstraintLayout bottomBar;

    private Context context;

    private View rootView;
    private Fragment originFragment;
    /**
     * Built in createPages; index i holds the page told page number i+1.
     */
    private List<QuestionPageFragment> pages;
    /**
     * Kept so that rebuilding the pages can unregister the callback from the previous load.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Set in attachTo and told onToggle(true) after a successful submission.
     */
    private OnToggleListener listener;

    /**
     * Page name passed as the next page in the analytics event sent by closeFragment.
     */
    private String sourceId;

    /**
     * Zero-based position, kept in step with the pager by onPageSelected and by the Next and Back
     * actions.
     */
    private int currentPage = 0;

    // --- history values ---
    private JSONArray answers = new JSONArray();
    /**
     * Set from the info response before initHistory runs, because initHistory compares it with the
     * stored history's ID; it is also sent with every save and with the submission.
     */
    private String questionnaireId = "";
    /**
     * Paired with questionnaireId in saves, in the submitted data and in markCompleted.
     */
    private int version = 0;
    /**
     * Question pages plus one confirmation page, set in requestQuestions; for example, questions
     * on pages 0 and 1 give 3.
     */
    private int pageCount = 0;
    /**
     * Raw questions array from the last response, handed to showCheckPage to build the
     * confirmation page.
     */
    private JSONArray questions = new JSONArray();

    /**
     * Maps a page value to its questions in response order; createPages looks pages up by
     * zero-based index, so page values must run 0, 1, 2… to line up.
     */
    private Map<Integer, List<JSONObject>> pageQuestions = new HashMap<>();

    /**
     * Set in attachTo; trackPageTime reports the milliseconds elapsed since then.
     */
    public long startTime = 0;

    /** Closes the questionnaire dialog and returns to the parent fragment. */
    private void onCloseClick(View v) {
        closeFragment();
    }

    /** Starts the questionnaire if the network is available. */
    private void onStartClick(View v) {
        if (!isNetworkAvailable()) return;
        // The info request leads, in order, to initHistory, showContent and the question request.
        requestQuestionnaireInfo();
    }

    /** Sends the time spent on the guide page to analytics. */
    private void trackPageTime(String nextPage) {
        // Elapsed time counts from attachTo; when called from requestQuestions it covers the time
        // on the guide until the questions were ready.
        AnalyticsEvents.logScreenChanged("questionnaire_guide_page",
                nextPage,
                System.currentTimeMillis() - startTime);
    }

    /** Shows the intro layout and hides the pager and controls. */
    private void showIntro() {
        // Detaching the adapter drops the page fragments; the next start rebuilds them through
        // createPages.
        pager.setAdapter(null);
        pager.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.GONE);
        backButton.setVisibility(View.INVISIBLE);
        pageIndicator.setVisibility(View.INVISIBLE);
        introLayout.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /** Posts to the main thread to switch to the question content view. */
    private void showContent() {
        // Hides loadingView and reveals the content area, while the wait dialog stays up until the
        // question request answers.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                pager.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * @return true when connected; shows an offline dialog and returns false otherwise.
     */
    private boolean isNetworkAvailable() {
        if (NetworkUtils.isOffline(AppUtils.getActivity())){
            NetworkUtils.showNetworkErrorDialog(AppUtils.getActivity(), null, true);
            return false;
        }
        return true;
    }

    /**
     * Posts the encrypted answer data to the server API and, on success,
     * marks the questionnaire as completed and returns to the intro view.
     */
    private void doSubmitData(JSONObject postData) {
        // Checked again here because submission starts from the confirmation page, not from the
        // start button.
        if (NetworkUtils.isOffline(AppUtils.getActivity())){
            NetworkUtils.showNetworkErrorDialog(AppUtils.getActivity(), null, true);
            return;
        }
        // Non-cancelable so the dialog cannot be dismissed while the post is in flight; the
        // response handler makes it cancelable again before dismissing it.
        WaitDialogManager.getInstance().cancelable = false;
        WaitDialogManager.getInstance().show();
        LogUtils.debug("questionnaire doSubmitData body: " + postData.toString());
        // Only a response whose result is the string success changes state; any other reply just
        // closes the wait dialog and leaves the confirmation page showing.
        AwsApiClient.requestApiAsync("api/v1/server/data/questionnaire/answer", postData, new AwsApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject responseBody) {
                LogUtils.debug("questionnaire doSubmitData: "+responseBody.toString());
                WaitDialogManager.getInstance().cancelable = true;
                WaitDialogManager.getInstance().dismissDelayed();
                try {
                    if (responseBody.has("result") && responseBody.getString("result").equals("success")) {
                        //リスナーに送信完了を通知する
                        if(listener != null){
                            listener.onToggle(true);
                        }

                        // Records this ID and version as completed in the store before the view
                        // returns to the intro.
                        questionnaireStore.markCompleted(questionnaireId, version);
                        // showIntro changes views, so it is routed through MainHandler instead of
                        // running inside the callback.
                        MainHandler.getInstance().post(this::restoreIntro);
                    }
                } catch (JSONException e) {
                    LogUtils.error("doSubmitData e: "+e.toString());
                }
            }
            /** Restores the intro view after a successful submission. */
            private void restoreIntro() {
                showIntro();
            }
        });

    }

    /**
     * Parses the questionnaire JSON, builds the page→questions map,
     * and returns the number of pages found.
     */
    private int parsePageCount(JSONObject info) {
        try {
            // Cleared first so a repeated load never mixes in pages from an earlier response.
            pageQuestions.clear();
            questions = info.getJSONArray("questions");

            for (int i = 0; i < questions.length(); i++) {
                JSONObject q = questions.getJSONObject(i);
                // Any exception in the loop, such as a question without an integer page, makes the
                // method return 0, and pageCount then becomes 1.
                int pageNum = q.getInt("page");

                // Within a page, questions keep their response order.
                if (pageQuestions.containsKey(pageNum)) {
                    pageQuestions.get(pageNum).add(q);
                } else {
                    List<JSONObject> pageList = new ArrayList<>();
                    pageList.add(q);
                    pageQuestions.put(pageNum, pageList);
                }
            }
        } catch (Exception e) {
            LogUtils.error("questionnaire getMaxPage Exception "+e.toString());
            return 0;
        }
        // Counts distinct page values; for example, pages 0, 0 and 1 give 2, and gaps in the
        // numbering are not detected.
        return pageQuestions.size();
    }


    /**
     * Fetches the questionnaire ID and version from the server API.
     * Calls {@link #showContent()} on success, then {@link #requestQuestions} to load the questions.
     */
    private void requestQuestionnaireInfo() {
        if (NetworkUtils.isOffline(AppUtils.getActivity())){
            NetworkUtils.showNetworkErrorDialog(AppUtils.getActivity(), null, true);
            return;
        }
        // The language code is sent as lang; a failed put is only logged, and the request goes out
        // without it.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("lang", LanguageCodes.getLanguageCode(context));
        } catch (JSONException e) {
            LogUtils.error("getQuestionnaireIdAndVer: " + e);
        }
        LogUtils.debug("questionnaire requestApiSync body: " + requestBody.toString());
        WaitDialogManager.getInstance().cancelable = false;
        WaitDialogManager.getInstance().show();
        // The wait dialog opened here is closed on the failure paths below, or by requestQuestions
        // after the questions arrive.
        AwsApiClient.requestApiAsync("api/v1/server/info/questionnaire", requestBody, new AwsApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject responseBody) {
                        LogUtils.debug("questionnaire onRequestCompleted "+responseBody.toString());
                        try {
                            JSONArray status = responseBody.getJSONArray("status");
                            // Only the first status entry is read; a missing status array or entry
                            // throws into the catch, which only closes the wait dialog.
                            String id = status.getJSONObject(0).getString("questionnaireId");
                            // An empty ID leaves nothing to answer: the dialog closes and the
                            // intro stays.
                            if(!id.equals("")){
                                // ID and version must be set before initHistory, which compares
                                // the stored history's ID with questionnaireId.
                                questionnaireId = id;
                                version = status.getJSONObject(0).getInt("version");
                                initHistory();
                                // Shows the content area now; the wait dialog remains until
                                // requestQuestions gets its response.
                                showContent();
                                requestQuestions(id);
                            } else {
                                WaitDialogManager.getInstance().cancelable = true;
                                WaitDialogManager.getInstance().dismissDelayed();
                            }

                        } catch (Exception e) {
                            WaitDialogManager.getInstance().cancelable = true;
                            WaitDialogManager.getInstance().dismissDelayed();
                            LogUtils.error("questionnaire onRequestCompleted E "+e.toString());
                        }
                    }
                });

    }

    /**
     * Fetches the full question list for the given questionnaire ID from the server API
     * and creates the page fragments on success.
     */
    private void requestQuestions(String id) {
        // This request inherits the wait dialog opened by requestQuestionnaireInfo, so the offline
        // path must dismiss it before returning.
        if (NetworkUtils.isOffline(AppUtils.getActivity())){
            WaitDialogManager.getInstance().cancelable = true;
            WaitDialogManager.getInstance().dismissDelayed();
            NetworkUtils.showNetworkErrorDialog(AppUtils.getActivity(), null, true);
            return;
        }
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("questionnaireId", id);
            postBody.put("lang", LanguageCodes.getLanguageCode(context));
        } catch (JSONException e) {
            LogUtils.error("notify updates body: "+e);
        }
        LogUtils.error("questionnaire getQuestions body: "+ postBody.toString());
        // The response is not checked for a failure result; a body without usable questions makes
        // parsePageCount return 0, giving only the confirmation page.
        AwsApiClient.requestApiAsync("api/v1/server/data/questionnaire/question", postBody, new AwsApiClient.ApiCallback(){
            @Override
            public void onResponse(JSONObject responseBody) {
                WaitDialogManager.getInstance().cancelable = true;
                WaitDialogManager.getInstance().dismissDelayed();
                LogUtils.error("questionnaire content "+responseBody.toString());
                // Parsing and page creation are posted to MainHandler because createPages sets
                // views and the pager adapter.
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        int count = parsePageCount(responseBody);
                        // The +1 adds the confirmation page after the question pages.
                        pageCount = count+1;
                        // Reports the time spent on the guide at the moment the questions become
                        // ready.
                        trackPageTime("questionnaire_content_page");
                        createPages(pageCount);
                    }
                });
            }
        });
    }


    /** Advances to the next page (caps at the last page). */
    private void goNextPageAction() {
        // For example, with pageCount 4 and currentPage 3 it stays 3, so Next on the last page
        // does not move.
        currentPage = Math.min(pageCount - 1, currentPage + 1);
        pager.setCurrentItem(currentPage);
    }

    /** Returns to the previous page (floors at page 0). */
    private void goPreviousPage() {
        // Setting the pager item triggers onPageSelected, which recomputes currentPage, the
        // indicator and the buttons.
        currentPage = Math.max(0, currentPage - 1);
        pager.setCurrentItem(currentPage);
    }

    /**
     * Initializes the encrypted prefs store and loads any saved answers.
     * If the stored answers belong to a different questionnaire, they are cleared.
     */
    private void initHistory() {
        // A fresh store is made on each load; initEncryptedPrefs must run before any read or
        // write.
        questionnaireStore = new QuestionnaireManager();
        questionnaireStore.initEncryptedPrefs(context);
        // The code below expects an object with questionnaireId and answers keys, the shape submit
        // stores under this key via buildSubmitData.
        String his = questionnaireStore.getStoredString(QuestionnaireManager.QUESTIONS_KEY, "");
        LogUtils.info("questionnaire His questionsData:" + his);
        try {
            JSONArray answers = new JSONArray();
            // 保存された履歴がある場合のみ回答履歴を読み出す
            if (his != null && !his.equals("")){
                JSONObject data = new JSONObject(his);
                String hisId = data.getString("questionnaireId");
                answers = data.getJSONArray("answers");
                if (hisId.equals(questionnaireId)){
                    // this.answers gets its own copy through a toString round trip, while
                    // answerData wraps the parsed array, so later edits to one do not reach the
                    // other.
                    this.answers = new JSONArray(answers.toString());
                    answerData = new QuestionnaireAnswerHelper(answers);
                }else {
                    this.answers = new JSONArray();
                    answerData = new QuestionnaireAnswerHelper(new JSONArray());
                    // 新しい質問があった場合は以前の履歴を削除する
                    questionnaireStore.putStoredString(QuestionnaireManager.QUESTIONS_KEY, "");
                    LogUtils.debug("new questionnaire come in");
                }
            }else {
                this.answers = new JSONArray();
                answerData = new QuestionnaireAnswerHelper(new JSONArray());
            }

        } catch (Exception e) {
            LogUtils.error("questionnaire initHisData exception:"+e.toString());
        }
    }


    /**
     * Creates one {@link QuestionPageFragment} per page and wires them to the ViewPager2 adapter.
     * Also sets up page-change listening to toggle navigation buttons.
     */
    private void createPages(int count) {

        // Empties the shared answer list; each page refills it from addQuestionView when its view
        // is created.
        pages = new ArrayList<>();
        answerList.clear();

        // Page i serves the questions whose page value is i and is told page number i+1, which the
        // callbacks compare with 1 and with pageCount.
        for (int i = 0; i < count; i++) {
            QuestionPageFragment page = new QuestionPageFragment(new QuestionPageFragment.PageListener() {
                @Override
                public void onPageAnswered(boolean scroll, int page, boolean reported) { // 要スクロール
                    // Only the first page and the confirmation page disable a button from this
                    // callback; every question page also gets the same check in onPageSelected
                    // when it is selected.
                    if (page == 1 && scroll && !reported){
                        nextButton.setEnabled(false);
                    }
                    if (page == pageCount && scroll && !reported) { // 最後のページかつ、スクロールが必要な場合にsubmitボタンをDisableに
                        submitButton.setEnabled(false);
                    }
                }

                @Override
                public void onPageReady(int page) { // スクロール完了
                    // Reaching the bottom enables Next on a question page, or Submit on the
                    // confirmation page, whose number equals pageCount.
                    if (page != pageCount) {
                        nextButton.setEnabled(true);
                    }else {
                        submitButton.setEnabled(true);
                    }
                }
            },i+1);

            // When page values run from 0, the last index has no entry, so the confirmation page
            // gets null and builds no question views.
            page.setQuestions(pageQuestions.get(i));
            pages.add(page);
        }
        // update page indicator
        String idx = 0 + 1 + "/" + (count - 1);
        pageIndicator.setText(idx);

        QuestionPagerAdapter adapter = new QuestionPagerAdapter(this, pages);
        nextButton.setVisibility(View.VISIBLE);
        pager.setAdapter(adapter);
        // Keeps every page within the offscreen window, so each page's views, and the answerList
        // entries they build, are kept while paging.
        pager.setOffscreenPageLimit(pages.size());

        // Unregisters the callback from an earlier load so that restarting after a submission does
        // not stack callbacks.
        if (pageChangeCallback != null) {
            pager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            // 確認ページから指定のページへ移動する
            private void syncPage(int page) {
                currentPage = page;
                pager.setCurrentItem(currentPage);
            }
            @Override
            public void onPageSelected(int pageNum) {
                // Back is hidden only on the first page.
                backButton.setVisibility(pageNum == 0 ? View.INVISIBLE : View.VISIBLE);

                // pageNum becomes 1-based here. For example, with count 4, position 2 shows 3/3,
                // and position 3 equals count and is the confirmation page, where the indicator is
                // hidden.
                pageNum = pageNum + 1;
                currentPage = pageNum - 1;
                LogUtils.info("questionnaire mCurrentPage "+currentPage);
                String idxText = pageNum + "/" + (count - 1);
                if (pageNum == count) {
                    pageIndicator.setVisibility(View.INVISIBLE);
                }else {
                    pageIndicator.setVisibility(View.VISIBLE);
                }
                pageIndicator.setText(idxText);
                // Both branches resolve to index pageNum-1, since count equals pages.size().
                QuestionPageFragment targetPage = pages.get(pageNum == count ? pages.size() - 1 : pageNum - 1);

                if (pageNum == count) {
                    nextButton.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    // Builds the confirmation view into the last page from answerList and the raw
                    // questions.
                    questionnaireUi.showCheckPage(answerList,targetPage, questions,(page) -> syncPage(page));
                    // If the confirmation page needs scrolling, Submit stays disabled until it has
                    // been scrolled to the bottom.
                    if (targetPage.needsScroll() && !targetPage.reported) {
                        submitButton.setEnabled(false);
                    }
                } else {
                    // A question page can be left once its content fits without scrolling or it
                    // has reported reaching the bottom.
                    boolean canMoveForward = !targetPage.needsScroll() || targetPage.reported;
                    nextButton.setEnabled(canMoveForward);
                    nextButton.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.GONE);
                }
            }
        };
        pager.registerOnPageChangeCallback(pageChangeCallback);
        // Back is wired only once pages exist, because onBackClick saves through
        // questionnaireStore.
        backButton.setOnClickListener(this::onBackClick);
    }

    /** Saves current answers, then navigates to the previous page. */
    private void onBackClick(View v) {
        // Saves without validation and without a callback, so the user may go back while questions
        // are still unanswered.
        questionnaireStore.saveAnswersToApp(currentPage,answers,answerList,questionnaireId,version,false,null);
        goPreviousPage();
    }

    /** Navigates to the privacy policy fragment (shown from the intro page). */
    private void onGuideClick(View view) {

        // When offline, this path uses the error dialog helper instead of the network dialog the
        // other actions show.
        if (NetworkUtils.isOffline(context)){
            ErrorDialogHelper.showErrorDialog(ErrorType.ERROR_NET, getParentFragmentManager());
            return;
        }

        CoreFragment sp = new SinglePagePrivacyPolicyFragment();
        Bundle args = new Bundle();
        // Tells the policy page that it was opened from the guide page.
        args.putString(PageNames.FROM_PAGE_KEY, "questionnaire_guide_page");
        sp.setArguments(args);
        sp.navigateHome();
    }

    /** Public entry point to close this questionnaire fragment from the host UI. */
    public void closeFragment(){
        // Removes this fragment and shows the parent hidden by attachTo in the same transaction.
        FragmentTransaction ta = this.getParentFragmentManager().beginTransaction().remove(this);
        if (originFragment != null) {
            ta.show(originFragment);
        }
        ta.commit();
        // Logged after commit, with sourceId as the page being returned to.
        trackPageTime(sourceId); // note: 戻る先のpage
    }

    /**
     * Attaches this fragment to the given parent and shows it, hiding the parent.
     *
     * @param parent   Fragment to hide while questionnaire is shown
     * @param listener Callback notified on toggle/submission completion
     * @param sourceId page name used for analytics
     */
    public void attachTo(Fragment parent, OnToggleListener listener, String sourceId) {

        // The parent's context is stored because this fragment is not attached yet;
        // requestQuestionnaireInfo and initHistory use it.
        this.originFragment = parent;
        this.context = parent.getContext();
        this.sourceId = sourceId; // note: 戻る先のpage

        // Adds this fragment to the parent's manager container, hides the parent and shows this
        // one, all in one committed transaction.
        FragmentTransaction fm = parent.getParentFragmentManager().beginTransaction();
        fm.add(ResourceIds.Layout2.fragmentContainer, this);
        fm.hide(parent);
        fm.show(this).commit();

        // A null listener leaves any earlier listener in place.
        if (listener != null) {
            this.listener = listener;
        }

        this.startTime = System.currentTimeMillis();

    }


    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {

        rootView = inflater.inflate(ResourceIds.Mipmap.fragment_questionnaire, container, false);

        loadingView = rootView.findViewById(ResourceIds.Layout2.questionnaire_loading);
        // Copies QuestionnaireView's key so that getTag(tagKey) on the pages reads the same tag
        // slot.
        tagKey = QuestionnaireView.tagKey;

        // UI 初期化
        backButton = rootView.findViewById(ResourceIds.Layout2.questionnaire_back);
        // There are two close buttons: this one is on the intro, and the field closeButton is the
        // one showIntro makes visible; both end in closeFragment.
        ImageButton closeButton = rootView.findViewById(ResourceIds.Layout2.questionnaire_close);
        TextView startButton = rootView.findViewById(ResourceIds.Layout2.questionnaire_start);
        EmphasizedClickableTextView emptv = rootView.findViewById(ResourceIds.Layout2.questionnaire_guide);
        emptv.setEmphasizedClickedListener(QuestionnaireFragment.this::onGuideClick);
        pager = rootView.findViewById(ResourceIds.Layout2.questionnaire_pager);
        // Pages change only through Next, Back and the confirmation page's jump, so Next's
        // save-and-check always runs before moving forward.
        pager.setUserInputEnabled(false); // 禁止スワイプ
        contentLayout = rootView.findViewById(ResourceIds.Layout2.questionnaire_content);
        pageIndicator = rootView.findViewById(ResourceIds.Layout2.questionnaire_page_indicator);
        bottomBar = rootView.findViewById(ResourceIds.Layout2.questionnaire_bottom_bar);
        submitButton = rootView.findViewById(ResourceIds.Layout2.questionnaire_submit);
        this.closeButton = rootView.findViewById(ResourceIds.Layout2.questionnaire_finish_close);
        introLayout = rootView.findViewById(ResourceIds.Layout2.questionnaire_intro);

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        // Order matters here: extra fields are stripped from answers first, then the plain copy is
        // stored locally before the encrypted copy is posted, so the local history is written even
        // if the post fails.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 送信する時に置換処理
                questionnaireStore.stripExtraFields(answers);
                // 送信する時に暗号化
                JSONObject encrySubmitData = questionnaireStore.buildSubmitData(questionnaireId,version,answers,true);
                JSONObject unEncrySubmitData = questionnaireStore.buildSubmitData(questionnaireId,version,answers,false);
                // DB保存する際、暗号化しない
                questionnaireStore.putStoredString(QuestionnaireManager.QUESTIONS_KEY,unEncrySubmitData.toString());
                LogUtils.info("questionnaire submitData unEncryptData :"+unEncrySubmitData);
                doSubmitData(encrySubmitData);
            }
        });

        nextButton = rootView.findViewById(ResourceIds.Layout2.questionnaire_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With validation on, a false return keeps the user on the page; along the way the
                // callbacks show or hide each question's tagged marker by the ID they receive.
                if (!questionnaireStore.saveAnswersToApp(currentPage,answers,answerList,questionnaireId,version,true,
                        new QuestionnaireManager.AnswerCallback() {
                            @Override
                            public void onAnswered(String parentId) {
                                LogUtils.debug(" show doneTitle:"+parentId);
                                questionnaireUi.hideTaggedViews(parentId);
                            }

                            @Override
                            public void onUnanswered(String parentId) {
                                LogUtils.debug(" show NotDone:"+parentId);
                                questionnaireUi.showHiddenTaggedViews(parentId);
                            }
                        }
                )){
                    return;
                }
                goNextPageAction();

            }
        });

        closeButton.setOnClickListener(QuestionnaireFragment.this::onCloseClick);

        startButton.setOnClickListener(QuestionnaireFragment.this::onStartClick);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only rootView is released; the other view fields keep pointing at the old views until
        // onCreateView runs again.
        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves only once questions are showing: the store exists only after initHistory, and the
        // pager is visible only between showContent and showIntro.
        if (questionnaireStore != null && pager.getVisibility() == View.VISIBLE){
            questionnaireStore.saveAnswersToApp(currentPage,answers,answerList,questionnaireId,version,false,null);
        }
    }

    /** ViewPager2 adapter that maps each position to a {@link QuestionPageFragment}. */
    private static class QuestionPagerAdapter extends FragmentStateAdapter {

        /**
         * Holds the host's prebuilt page instances by position, so the host keeps direct
         * references to each page for needsScroll and reported.
         */
        List<QuestionPageFragment> pages;

        public QuestionPagerAdapter(@NonNull Fragment fragment, List<QuestionPageFragment> pages) {
            super(fragment);
            this.pages = pages;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return pages.get(position);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    /** A single page of the questionnaire, rendering all question views for that page. */
    public static class QuestionPageFragment extends Fragment{

        /**
         * Vertical list of this page's views inside scrollView, which addViewWithScrollCheck
         * measures.
         */
        private LinearLayout container;
        private ScrollView scrollView;
        private View rootView;
        private PageListener pageListener;
        private int pageNumber;

        /**
         * Set once the user has scrolled this page to the bottom and not cleared anywhere in this
         * class; the host reads it directly.
         */
        private boolean reported = false;
        /**
         * Set when the laid-out content is taller than the scroll view.
         */
        private boolean scrollable = false;

        /**
         * Last container height measured by addViewWithScrollCheck, compared with scrollHeight,
         * the scroll view's height.
         */
        private int scrollY = 0;
        private int scrollHeight = 0;

        /**
         * Questions for this page, set by setQuestions before the view is created; null leaves the
         * page without question views.
         */
        private List<JSONObject> pageAnswers;

        /**
         * Leaves pageListener unset; the host builds its pages with the two-argument constructor.
         */
        public QuestionPageFragment() {}

        public QuestionPageFragment(PageListener pageListener, int pageNumber) {
            this.pageListener = pageListener;
            this.pageNumber = pageNumber;
            // Bound once so the same listener object is attached each time the view is created.
            this.scrollListener = this::onScrollChanged;
        }

        private View.OnScrollChangeListener scrollListener;

        @Override
        public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
            rootView = inflater.inflate(ResourceIds.Mipmap.fragment_questionnaire_page, container, false);
            this.scrollView = rootView.findViewById(ResourceIds.Layout2.questionnaire_page_scroll);
            this.container = rootView.findViewById(ResourceIds.Layout2.questionnaire_page_container);
            scrollView.setOnScrollChangeListener(scrollListener);
            // Questions are built each time the view is created, and each build appends its
            // top-level answer objects to the shared answerList again.
            if (pageAnswers != null){
                for (JSONObject item : pageAnswers) {
                    addQuestionView(item,false,0);
                }
            }
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /** Checks if the scroll has reached the bottom of this page. */
        private void onScrollChanged(View view, int x, int y, int oldX, int oldY){
            reportIfVisible();
        }

        /** Posts a page-ready event once the view has been scrolled to the bottom. */
        private void reportIfVisible(){
            // Fires on every scroll event while at the bottom, so onPageReady may be called many
            // times.
            if (ViewUtil.isScrolledToBottom(scrollView)) {
                reported = true;
                pageListener.onPageReady(pageNumber);
            }
        }

        /** Dynamically builds the View hierarchy for one question (and its sub-questions) and adds it to the page layout. Registers on-change listeners for each input type. */
        private void addQuestionView(JSONObject data, boolean isSubQuestion, int question) {
            try {
                // Answer object used only for a top-level question; sub-questions reuse
                // placeholders created by their parent.
                JSONObject answerObj = new JSONObject();
                int number;
                String title;

                // 番号なしの質問がある場合
                boolean numberIndex = data.has("numberIndex");
                String type = data.getString("type");
                boolean mandatory = data.has("mandatory") ? data.getBoolean("mandatory") : false;
                // A numberless question with a page field is top-level, so it is retyped
                // numberlessMain and handled like nest; a numberless question without page is a
                // nested group handled in its own case.
                if (data.has("page") && type.equals("numberless")){
                    type = "numberlessMain";
                    data.put("type", type);
                }
                // Children of a numberlessMain carry the numberlessMain key, which stops their
                // titles from being numbered.
                boolean mainQuestion = !data.has("numberlessMain");
                // 共通部分
                Context context = AppUtils.getAppContext();
                TextView tv = new TextView(context);

                number = data.getInt("number");
                title = data.getString("title");
                // Only top-level questions add an answer object, appended so that its index
                // matches its number; page is put after the add and still lands in the same
                // object.
                if (!isSubQuestion) {
                    answerObj.put("number", number);
                    answerObj.put("mandatory", mandatory);
                    answerList.add(answerObj);
                    answerObj.put("page",data.getInt("page"));
                }

                // For example, number 0 gives the prefix "1. "; questions with numberIndex get no
                // prefix.
                String parentId = numberIndex ? "" : (number + 1) + ". ";
                String numberedTitle = parentId + title;
                // For sub-questions, question is the parent's number+1, so parent number 2 and sub
                // number 1 give "3-2. Title"; the sub's placeholder at
                // answerList[question-1].subAnswers[number] also receives mandatory.
                if (isSubQuestion && !numberIndex){
                    // サブ質問の番号は「親番号-番号」で表す
                    parentId = question + "-" + (number + 1);
                    numberedTitle = parentId + ". " + title;
                    answerList.get(question - 1).getJSONArray("subAnswers").getJSONObject(number).put("mandatory", mandatory);
                }

                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int topMargin = getResources().getDimensionPixelSize(ResourceIds.Drawable2.space20);
                int bottomMargin = getResources().getDimensionPixelSize(ResourceIds.Drawable2.space5);

                // header 一度だけ
                if (getChildCount() == 0) {
                    // Only the first view of a page gets the header before it, and that first
                    // title then drops its top margin.
                    questionnaireUi.addHeaderView(this);
                    topMargin = 0;
                }
                // marginを設定
                if (!isSubQuestion && number == 0) {
                    // The first top-level question and every later question get the space20 top
                    // and space5 bottom margins; a first sub-question gets only the bottom margin.
                    titleParams.setMargins(0, topMargin, 0, bottomMargin);
                }
                if (isSubQuestion && number == 0) {
                    titleParams.setMargins(0,0 ,0, bottomMargin);
                }
                if (number > 0) {
                    titleParams.setMargins(0, topMargin, 0, bottomMargin);
                }
                // 番号なし質問の配下では番号を付けない
                if (mainQuestion) {
                    title = numberedTitle;
                }

                tv.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START); // RTL 対応
                tv.setLayoutParams(titleParams);
                tv.setTextAppearance(ResourceIds.Style.questionnaire_text);
                tv.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                tv.setText(title);
                tv.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE); // 改行処理の設定

                addViewWithScrollCheck(tv);
                String itemId = "";
                // For numberIndex questions the index string becomes both parentId and itemId, and
                // the title and mandatory flag are copied into the answer object found for it.
                if (numberIndex){
                    parentId = data.getString("numberIndex");
                    itemId = parentId;
                    JSONObject obj = answerData.getAnswerFromList(itemId,answerList);
                    obj.put("numberLessTitle",title);
                    obj.put("mandatory",mandatory);
                }
                // A mandatory question gets a hidden marker tagged with parentId; the Next
                // button's callbacks show or hide markers by the ID they are given.
                if (mandatory){
                    questionnaireUi.addHiddenTaggedView(this,parentId);
                }

                LinearLayout rl = null;
                // 形式ごとのUI生成
                switch (type) {
                    case "single_choice": // choiceが1件だけ選択可
                        // On check, the button's tag is stored as answerChoice, routed by the
                        // itemId read from its tagKey tag.
                        JSONArray choices = data.getJSONArray("options");
                        RadioGroup group = new RadioGroup(context);
                        group.setVerticalGravity(Gravity.CENTER_VERTICAL);
                        for (int j = 0; j < choices.length(); j++) {
                            int finalNumber = number;
                            RadioButton radioBtn = new RadioButton(context);
                            group.addView(radioBtn);
                            questionnaireUi.styleRadioButton(radioBtn, ""+j, itemId,choices.getString(j),false);
                            radioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        String choiceIndex = radioBtn.getTag().toString();
                                        String itemId = (String) radioBtn.getTag(tagKey);
                                        putSingleChoiceData(isSubQuestion, question, finalNumber, choiceIndex,"answerChoice",itemId);
                                    }
                                }
                            });
                            answerData.applyRadioChoice(number, isSubQuestion, question, radioBtn, j,itemId);
                        }
                        addViewWithScrollCheck(group);
                        break;
                    case "single_choice_with_freeform":
                        try {
                            JSONArray choiceArray = data.getJSONArray("options");

                            RadioGroup choiceLayout = new RadioGroup(context);
                            choiceLayout.setOrientation(LinearLayout.VERTICAL);
                            // In this case the question title is drawn in white.
                            tv.setTextColor(Color.WHITE);
                            EditText freeForm = new EditText(context);
                            // The freeform box starts unfocusable and becomes editable only while
                            // the last option is checked.
                            freeForm.setFocusable(false);
                            for (int k = 0; k < choiceArray.length(); k++) {
                                RadioButton button = new RadioButton(context);
                                choiceLayout.addView(button);
                                questionnaireUi.styleRadioButton(button, k+"", itemId, choiceArray.getString(k),false);
                                RadioButton finalButton = button;
                                int finalNumber = number;
                                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        String choiceIndex = finalButton.getTag().toString();
                                        String itemId = (String)finalButton.getTag(tagKey);
                                        if (isChecked) {
                                            // 最後の選択肢のみ自由回答を入力可能にする
                                            if (Integer.parseInt(choiceIndex) != choiceArray.length() - 1) {
                                                freeForm.setFocusable(false);
                                                freeForm.setFocusableInTouchMode(false);
                                                freeForm.setText("");
                                                // setText("") fires the text watcher, which writes
                                                // an empty answerFreeform; clearChoiceData then
                                                // removes the key, so this order leaves no freeform
                                                // entry.
                                                clearChoiceData(isSubQuestion, question, finalNumber, "answerFreeform",itemId);
                                            } else {
                                                freeForm.setFocusableInTouchMode(true);
                                                freeForm.setFocusable(true);
                                                freeForm.requestFocus();
                                                // Reselecting the last option stores the text the
                                                // box already holds.
                                                String freeFormQuery = freeForm.getText().toString();
                                                putSingleChoiceData(isSubQuestion, question, finalNumber, freeFormQuery,"answerFreeform",itemId);
                                            }
                                            // The choice index is stored in both branches, after
                                            // the freeform handling.
                                            putSingleChoiceData(isSubQuestion, question, finalNumber, choiceIndex,"answerChoice",itemId);

                                        }
                                    }
                                });
                                answerData.applyRadioChoice(number, isSubQuestion, question, button, k,itemId);
                            }

                            JSONObject formatOpt = data.getJSONObject("formatOptions");
                            // -1 tells bindFreeformText to store the text as typed, unlike 0 for
                            // dates and 1 for times.
                            int freeQuestionKey = -1;
                            int maxKey = formatOpt.getInt("max");
                            freeForm.setBackgroundColor(Color.WHITE);
                            // Bound before the saved text is set, so the restored text also passes
                            // through the watcher into the answer.
                            bindFreeformText(freeForm, isSubQuestion, number, question, freeQuestionKey, maxKey,itemId);

                            String remainText = answerData.getSingleTextData(number,isSubQuestion,question,itemId);
                            if (!remainText.equals("")){
                                freeForm.setText(remainText);
                            }

                            // The options are placed above the freeform box.
                            addViewWithScrollCheck(choiceLayout);
                            addViewWithScrollCheck(freeForm);

                        } catch (Exception e) {
                            LogUtils.error(" questionnaire addQuestionView Exception: " + e.toString() + " DATA: " + data);
                        }
                        break;
                    case "multiple_choices_with_freeform":

                        JSONArray mclist = data.getJSONArray("options");
                        JSONObject formats = data.getJSONObject("formatOptions");
                        // max caps the freeform length; freeform names the option index that
                        // unlocks the text box.
                        int maxEdit = formats.getInt("max");
                        EditText freeEdit = new EditText(context);

                        clearFreeform(freeEdit);
                        int lastNumber = formats.getInt("freeform");

                        for (int j = 0; j < mclist.length(); j++) {
                            CheckBox checkBox = new CheckBox(context);
                            questionnaireUi.styleCheckBox(checkBox, j+"", itemId, mclist.getString(j), false);
                            checkBox.setChecked(false);
                            int finalNumber = number;
                            EditText finalFreeEditText = freeEdit;
                            checkBox.setOnCheckedChangeListener(new ToggleListener(this, question, checkBox, numberIndex, isSubQuestion, finalNumber, lastNumber, finalFreeEditText));
                            answerData.applyCheckboxChoice(number, isSubQuestion, question, checkBox, j+"",itemId);
                            // The unlocking checkbox and the text box share a vertical layout, so
                            // the box sits directly under that option.
                            if(j == lastNumber){
                                rl = new LinearLayout(context);
                                rl.setOrientation(LinearLayout.VERTICAL);
                                rl.addView(checkBox);
                                freeEdit.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START); // RTL 対応
                                freeEdit.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                                bindFreeformText(freeEdit, isSubQuestion, number, question, -1, maxEdit,itemId);
                                rl.addView(freeEdit);
                                addViewWithScrollCheck(rl);
                            }else {
                                addViewWithScrollCheck(checkBox);
                            }
                        }

                        // Set after binding, so the watcher writes the restored text back into the
                        // answer.
                        String freeText = answerData.getSingleTextData(number,isSubQuestion,question,itemId);
                        if (!freeText.equals("")){
                            freeEdit.setText(freeText);
                        }

                        break;
                    case "single_scale_matrix":
                        // Rows come from targets and columns from the keys of the choices object,
                        // taken in the object's iteration order.
                        JSONObject table = data.getJSONObject("options");
                        JSONArray optionList = table.getJSONArray("targets");
                        JSONObject optionListRight = table.getJSONObject("choices");

                        questionnaireUi.addNumberedOptions(optionListRight, null, this, context);

                        for (int j = 0; j < optionList.length(); j++) {
                            TextView rightText = new TextView(context);
                            rightText.setTextAppearance(ResourceIds.Style.questionnaire_text);
                            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            rightText.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START); // RTL 対応
                            rightText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                            rightText.setLayoutParams(layoutParams1);
                            rightText.setText(optionList.getString(j));
                            addViewWithScrollCheck(rightText);

                            // マトリックスの同じ行のラジオボタンを同じグループにする
                            FlowRadioGroup groupRadio = new FlowRadioGroup(context);
                            // Each row gets its own FlowRadioGroup, so only one column per row can
                            // be checked.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            groupRadio.setOrientation(LinearLayout.HORIZONTAL);
                            groupRadio.setLayoutParams(layoutParams);

                            Iterator<String> choiceKeys = optionListRight.keys();
                            while (choiceKeys.hasNext()) {
                                RadioButton radioButton = new RadioButton(context);
                                groupRadio.addView(radioButton);
                                // The tag is row:key; for example, row 1 with choice key 3 gives
                                // "1:3". The label is the button's 1-based position in the row.
                                String choiceTag = j + ":" + choiceKeys.next();
                                String item = groupRadio.getChildCount() + "";
                                questionnaireUi.styleRadioButton(radioButton,choiceTag,itemId, item, true);
                                radioButton.setOnCheckedChangeListener(new MatrixScaleListener(this, radioButton, isSubQuestion, question, number));
                                answerData.applyMatrixRadio(number, isSubQuestion, question, radioButton, choiceTag,itemId);
                            }

                            addViewWithScrollCheck(groupRadio);
                        }

                        // Called once per matrix, after all rows are built, with the row count.
                        questionnaireStore.addAllDoneFlag(isSubQuestion,question, number,itemId,optionList.length(),answerList);

                        break;
                    case "multiple_choices":
                        // Each change rewrites the comma list in answerChoice through
                        // updateChoiceList; numberIndex questions find their answer through
                        // answerData, and the others find it by number, as putSingleChoiceData
                        // does.
                        JSONArray list = data.getJSONArray("options");
                        for (int j = 0; j < list.length(); j++) {
                            int finalNumber = number;
                            CheckBox checkBox = new CheckBox(context);
                            questionnaireUi.styleCheckBox(checkBox, j+"", itemId, list.getString(j), false);
                            checkBox.setChecked(false);
                            CheckBox finalCheckBox = checkBox;
                            boolean finalNumberIndex = numberIndex;
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    try {
                                        String choiceIndex = finalCheckBox.getTag().toString();
                                        JSONObject choiceData;
                                        if (finalNumberIndex){
                                            String questionTag = finalCheckBox.getTag(tagKey).toString();
                                            choiceData = answerData.getAnswerFromList(questionTag,answerList);
                                        }else {
                                            if (isSubQuestion) {
                                                choiceData = answerList.get(question - 1).getJSONArray("subAnswers").getJSONObject(finalNumber);
                                            }else {
                                                choiceData =  answerList.get(finalNumber);
                                            }
                                        }
                                        updateChoiceList(isChecked,choiceIndex,choiceData);
                                    } catch (Exception e) {
                                        LogUtils.error("questionnaire multiple_choices Exception:"+e.toString());
                                    }

                                }
                            });
                            answerData.applyCheckboxChoice(number, isSubQuestion, question, checkBox, j+"",itemId);
                            addViewWithScrollCheck(checkBox);
                        }
                        break;
                    case "scale":
                        // Scale options map keys to labels; each key must parse as an integer for
                        // applyRadioChoice, and a failure ends the build of this question.
                        JSONObject scale = data.getJSONObject("options");
                        RadioGroup scaleGroup = new RadioGroup(context);
                        scaleGroup.setOrientation(LinearLayout.VERTICAL);
                        Iterator<String> keys = scale.keys();

                        // スケール設定に合わせてラジオボタンリストを生成し設置する
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = scale.getString(key);

                            RadioButton button = new RadioButton(context);
                            // Scale buttons get an empty tag; the key travels in
                            // ScaleChoiceListener instead.
                            questionnaireUi.styleRadioButton(button, "", itemId, value, false);
                            scaleGroup.addView(button);
                            button.setOnCheckedChangeListener(new ScaleChoiceListener(this, button, isSubQuestion, question, number, key));
                            answerData.applyRadioChoice(number, isSubQuestion, question, button, Integer.parseInt(key),itemId);
                        }

                        addViewWithScrollCheck(scaleGroup);

                        break;
                    case "single_matrix":

                        // targets are the rows and choices the columns, with one FlowRadioGroup
                        // per row so each row holds a single choice.
                        JSONObject scaleMatrix = data.getJSONObject("options");
                        JSONArray leftScale = scaleMatrix.getJSONArray("targets");
                        JSONArray rightScale = scaleMatrix.getJSONArray("choices");

                        questionnaireUi.addNumberedOptions(null, rightScale, this, context);

                        for (int j = 0; j < leftScale.length(); j++) {
                            TextView textMatrixView = new TextView(context);
                            textMatrixView.setTextAppearance(ResourceIds.Style.questionnaire_text);
                            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            textMatrixView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START); // RTL 対応
                            textMatrixView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                            textMatrixView.setLayoutParams(layoutParams1);
                            textMatrixView.setText(leftScale.getString(j));
                            addViewWithScrollCheck(textMatrixView);

                            FlowRadioGroup matrix = new FlowRadioGroup(context);
                            matrix.setOrientation(LinearLayout.HORIZONTAL);
                            matrix.setLayoutParams(layoutParams1);
                                for (int k = 0; k < rightScale.length(); k++) {
                                    RadioButton bt = new RadioButton(context);
                                    matrix.addView(bt);
                                    // For example, row 0 and column 2 give the key "0:2" and the
                                    // label "3".
                                    String key = j + ":" + k;
                                    String tag = String.valueOf(k+1);
                                    questionnaireUi.styleRadioButton(bt, key,itemId, tag, true);
                                    bt.setOnCheckedChangeListener(new MatrixSingleChoiceListener(this, bt, isSubQuestion, question, number));
                                    answerData.applyMatrixRadio(number, isSubQuestion, question, bt, key,itemId);
                                }
                            addViewWithScrollCheck(matrix);
                        }

                        questionnaireStore.addAllDoneFlag(isSubQuestion,question, number,itemId,leftScale.length(),answerList);

                        break;
                    case "multiple_matrix":
                        // Uses checkboxes in each row, so several columns per row may be set;
                        // every change goes through onMatrixCheckChanged.
                        JSONObject check = data.getJSONObject("options");
                        JSONArray leftList = check.getJSONArray("targets");
                        JSONArray rightList = check.getJSONArray("choices");
                        questionnaireUi.addNumberedOptions(null, rightList, this, context);
                        for (int j = 0; j < leftList.length(); j++) {
                            TextView mcTextView = new TextView(context);
                            mcTextView.setTextAppearance(ResourceIds.Style.questionnaire_text);
                            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            mcTextView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START); // RTL 対応
                            mcTextView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                            mcTextView.setLayoutParams(layoutParams1);
                            mcTextView.setText(leftList.getString(j));
                            addViewWithScrollCheck(mcTextView);

                            FlowRadioGroup mcMatrix = new FlowRadioGroup(context);
                            mcMatrix.setLayoutParams(layoutParams1);
                            mcMatrix.setOrientation(LinearLayout.HORIZONTAL);

                            for (int k = 0; k < rightList.length(); k++) {
                                CheckBox box = new CheckBox(context);
                                String key = j + ":" + k;
                                String tag = String.valueOf(k+1);
                                questionnaireUi.styleCheckBox(box, key,itemId, tag, true);
                                CheckBox finalBox = box;
                                int finalNumber = number;
                                boolean finalNumberIndex1 = numberIndex;
                                box.setOnCheckedChangeListener((buttonView, isChecked) -> onMatrixCheckChanged(finalBox, finalNumberIndex1, isSubQuestion, question, finalNumber, buttonView, isChecked));
                                answerData.applyMatrixCheckbox(number, isSubQuestion, question, box, key,itemId);
                                // The box joins its row only after its listener and saved state
                                // are applied, unlike the radio rows.
                                mcMatrix.addView(box);
                            }
                            addViewWithScrollCheck(mcMatrix);
                        }
                        break;

                    case "date":
                        // Read-only field: a tap opens a date picker instead of the keyboard, and
                        // the watcher turns the picked date text into milliseconds.
                        EditText edtDate = new EditText(requireContext());
                        edtDate.setFocusable(false);
                        edtDate.setFocusableInTouchMode(false);
                        // The picker opens on the date when this view was built.
                        Calendar calendar = Calendar.getInstance();
                        // 日時の文字色を設定する
                        int normalColor = getResources().getColor(ResourceIds.Color.gray100, null);
                        edtDate.setTextColor(normalColor);
                        addViewWithScrollCheck(edtDate);
                        edtDate.setOnClickListener(view -> showDatePicker(calendar, edtDate, view));
                        bindFreeformText(edtDate, isSubQuestion, number, question, 0, DateUtils.limit,itemId);
                        String remain = answerData.getSingleTextData(number,isSubQuestion,question,itemId);
                        if (!remain.equals("")){
                            // The saved value is in milliseconds; it is formatted with dateFormat,
                            // and only the part before the first space is shown, which the watcher
                            // converts back to milliseconds.
                            long dateMillis = Long.parseLong(remain);
                            remain = DateUtils.formatMillis(DateUtils.dateFormat,dateMillis);
                            remain = remain.split(" ")[0];
                            edtDate.setText(remain);
                        }
                        break;
                    case "time":
                        EditText edtTime = new EditText(requireContext());
                        edtTime.setFocusable(false);
                        edtTime.setFocusableInTouchMode(false);
                        // 日時の文字色を設定する
                        int normalColorTime = getResources().getColor(ResourceIds.Color.gray100, null);
                        edtTime.setTextColor(normalColorTime);

                        edtTime.setOnClickListener(view -> showTimePicker(edtTime,view));
                        bindFreeformText(edtTime, isSubQuestion, number, question, 1, DateUtils.limit,itemId);
                        String remainTime = answerData.getSingleTextData(number,isSubQuestion,question,itemId);
                        if (!remainTime.equals("")){
                            LogUtils.error("questionnaire parseQuestions edtTime " + remainTime);
                            // The saved time is a millisecond offset; adding it to the
                            // milliseconds parsed from today's date gives a timestamp whose second
                            // space-separated field is the time shown.
                            long dateMillis = DateUtils.parseDateMillis(DateUtils.getToday())+Long.parseLong(remainTime);
                            remainTime = DateUtils.formatMillis(DateUtils.dateTimeFormat,dateMillis);
                            remainTime = remainTime.split(" ")[1];
                            edtTime.setText(remainTime);
                        }
                        // Unlike the date field, this field is added after the saved text is set.
                        addViewWithScrollCheck(edtTime);
                        break;
                    case "nest":
                    case "numberlessMain":
                        // Each sub-question gets a typed placeholder at subAnswers[h] on the
                        // parent's answer object, then is built recursively with question =
                        // number+1 so it finds that parent at answerList[number].
                        JSONArray subQuestions = data.getJSONArray("subQuestions");
                        // サブ質問に対する処理
                        for (int h = 0; h < subQuestions.length(); h++) {
                            JSONObject subData = subQuestions.getJSONObject(h);
                            // Sub-questions inherit the parent's mandatory flag unless they set
                            // their own.
                            if (!subData.has("mandatory")){
                                subData.put("mandatory",mandatory);
                            }
                            String subType = subQuestions.getJSONObject(h).getString("type");
                            if (type.equals("numberlessMain")){
                                subQuestions.getJSONObject(h).put("numberlessMain", true);
                            }
                            // Creates the subAnswers array on first use, testing the serialized
                            // object for the key name.
                            if (!answerList.get(number).toString().contains("subAnswers")) {
                                JSONArray newSubArray = new JSONArray();
                                answerList.get(number).put("subAnswers", newSubArray);
                            }
                            JSONObject ss = createSubAnswerObj(subType);
                            ss.put("number",h);
                            answerList.get(number).getJSONArray("subAnswers").put(h,ss);
                            addQuestionView(subData, true,number+1);
                        }
                        break;
                    case "numberless":
                        // A numberless group nested inside a parent: its children go into a
                        // subAnswers array on the group's placeholder, each with numberIndex
                        // parent:group:item; for example, question 3, group 1 and item 0 give
                        // "2:1:0".
                        JSONArray numberlessQuestions = data.getJSONArray("subQuestions");
                        JSONArray finishSubAnswer = new JSONArray();
                        // サブ質問に対する処理
                        answerList.get(question -1).getJSONArray("subAnswers").getJSONObject(number).put("subAnswers",finishSubAnswer);
                        // The flag is stored as the string "true".
                        answerList.get(question -1).getJSONArray("subAnswers").getJSONObject(number).put("numberless","true");
                        for (int m = 0; m < numberlessQuestions.length(); m++) {
                            JSONObject subData = numberlessQuestions.getJSONObject(m);
                            String subType = numberlessQuestions.getJSONObject(m).getString("type");
                            JSONObject ss = createSubAnswerObj(subType);
                            ss.put("number",m);
                            // ここにnumberIndexを使う
                            String numberIndex1 = question-1 +":"+number+":"+m;
                            ss.put("numberIndex", numberIndex1);
                            finishSubAnswer.put(m, ss);
                            subData.put("numberIndex", numberIndex1);
                            if (!subData.has("mandatory")){
                                subData.put("mandatory",mandatory);
                            }
                            // The recursion keeps question unchanged, so the children share the
                            // group's parent; their numberIndex makes them unnumbered and routes
                            // their writes through tag lookups.
                            addQuestionView(subData, true,number);
                        }
                        break;
                    case "text":
                        EditText edtText = new EditText(context);

                        JSONObject formatOptions = data.getJSONObject("formatOptions");
                        int maxKey = formatOptions.getInt("max");
                        bindFreeformText(edtText, isSubQuestion, number, question, -1, maxKey,itemId);
                        String textContent = answerData.getSingleTextData(number,isSubQuestion,question,itemId);
                        if (!textContent.equals("")){
                            edtText.setText(textContent);
                        }
                        addViewWithScrollCheck(edtText);
                        break;
                    default:
                        // An unknown type keeps the title already added but gets no input.
                        LogUtils.warn(" unhandled type: " + type);
                        break;
                }
            } catch (Exception e) {
                // Any failure stops this question mid-build; the views already added stay on the
                // page.
                LogUtils.error(" questionnaire addQuestionView Exception: " + e.toString() + " DATA: " + data);
            }
        }


        /** Adds a view to the page container. After layout, marks the page as scrollable and notifies the listener if the content is taller than the scroll view. */
        public void addViewWithScrollCheck(View view){

            // Registered before addView and removed after its first layout pass, so each added
            // view triggers one measurement. For example, content of 2400px in a 1600px scroll
            // view marks the page scrollable and calls onPageAnswered(true, pageNumber, reported).
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollY = container.getMeasuredHeight();
                    scrollHeight = scrollView.getHeight();
                    // A height of zero means the container has not been measured yet.
                    if (scrollY != 0 && scrollY > scrollHeight) {
                        pageListener.onPageAnswered(true, pageNumber, reported);
                        scrollable = true;
                    }
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            container.addView(view);
        }

        /**
         * Read by the host in onPageSelected.
         */
        public boolean needsScroll(){
            return this.scrollable;
        }

        /**
         * Signals page state to the hosting QuestionnaireFragment.
         * - onPageReady(page): fires when the user scrolls to the bottom
         * - onPageAnswered(scroll, page, reported): fires when the page content needs scrolling
         */
        interface PageListener{
            /**
             * Called with (content needs scrolling, page number, already scrolled to the bottom),
             * whatever the parameter names say.
             */
            void onPageAnswered(boolean chooseDate,int page, boolean isEnd);// 要スクロール
            void onPageReady(int page);// スクロール完了
        }

        /**
         * Counts the views added so far; addQuestionView uses 0 to detect the first view of the
         * page.
         */
        public int getChildCount(){
            return container.getChildCount();
        }

        public void clearViews(){
            container.removeAllViews();
        }

        /**
         * Must be called before the view is created; createPages calls it right after
         * construction.
         */
        public void setQuestions(List<JSONObject> list) {
            pageAnswers = list;
        }

        /** Disables freeform input: clears focusable state and resets text. */
        private void clearFreeform(EditText freeEdit) {
            freeEdit.setFocusable(false);// ライン、キーボードがEdittextから消える
            freeEdit.setFocusableInTouchMode(false);// タッチでキーボード入力をさせない
            freeEdit.setText("");
        }

        /** Enables freeform input: allows typing and requests focus. */
        private void enableFreeform(EditText freeEdit) {
            freeEdit.setFocusableInTouchMode(true);
            freeEdit.setFocusable(true);
            freeEdit.requestFocus();
        }

        /** Creates the initial answer object for a sub-question of the given type. */
        private JSONObject createSubAnswerObj(String subType) throws JSONException {
            // For example, date gives {"answerFreeform": ""}; nest, numberless and other types log
            // a warning and get an empty object.
            JSONObject ss = new JSONObject();

            switch (subType) {
                case "single_choice"://オプション回答だけ
                case "multiple_choices":
                case "scale":
                    ss.put("answerChoice", "");
                    break;
                case "text":
                case "date":
                case "time":
                    //自由回答だけ
                    ss.put("answerFreeform", "");
                    break;
                case "single_matrix":
                case "multiple_matrix":
                case "single_scale_matrix":
                    ss.put("answerMatrix", new JSONObject());
                    break;
                default:
                    LogUtils.warn("initSubQuestionObj unresolved type: "+subType );
                    break;
            }
            return ss;
        }

        /** Stores the selected radio button value and (optional) hidden tag key. */
        private void onSingleChoiceChecked(RadioButton radioBtn, boolean isSubQuestion, int question, int finalNumber, String choiceIndex, CompoundButton buttonView, boolean isChecked) {
            // Works like the inline single_choice listener, but takes the choice index from its
            // caller.
            if (isChecked) {
                String itemId = (String) radioBtn.getTag(tagKey);
                putSingleChoiceData(isSubQuestion, question, finalNumber, choiceIndex,"answerChoice",itemId);
            }
        }

        /** Writes the formatted date into the field and dismisses the picker. */
        private static void onDatePicked(DatePickerDialog alertDialog, EditText edtDate, View view) {
            // DatePicker months are 0-based, so one is added before formatting.
            String date = DateUtils.formatDate(alertDialog.getDatePicker().getYear(), (alertDialog.getDatePicker().getMonth()+1), alertDialog.getDatePicker().getDayOfMonth());
            edtDate.setText(date);
            alertDialog.dismiss();
        }

        /** Shows a date picker; the chosen date is written into the field. */
        private void showDatePicker(Calendar calendar, EditText edtDate, View view) {
            // Created without a date-set callback; the positive button is taken over after show(),
            // since the dialog's buttons exist only once it is shown, and onDatePicked both writes
            // the date and dismisses.
            DatePickerDialog alertDialog = new DatePickerDialog(requireContext(), null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            alertDialog.show();
            Button okayBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okayBtn.setOnClickListener(v -> onDatePicked(alertDialog, edtDate, v));
        }

        /** Shows a time picker; the chosen time is written into the field. */
        private void showTimePicker(EditText edtTime, View view) {
            TimePickerDialog mTimePicker;
            // Opens at 00:00 in 24-hour mode; TimeSetListener writes the result into the field,
            // and the field's watcher stores it.
            mTimePicker = new TimePickerDialog(requireContext(), new TimeSetListener(this,edtTime), 0, 0, true);
            mTimePicker.show();
        }

        /** Stores the selected matrix choice. */
        private void onRadioTagChecked(RadioButton bt, boolean isSubQuestion, int question, int finalNumber, CompoundButton buttonView, boolean isChecked) {
            // Passes the row:column tag to putSingleMatrixData, with the tagKey tag as the
            // numberIndex lookup key.
            if (isChecked) {
                String queryIndex = bt.getTag(tagKey).toString();
                String choiceIndex = bt.getTag().toString();
                putSingleMatrixData(isSubQuestion, question,finalNumber, choiceIndex,queryIndex);
            }
        }

        /**
         * Same as onRadioTagChecked; only the order of the two tag reads differs.
         */
        private void onRadioIdChecked(RadioButton bt, boolean isSubQuestion, int question, int finalNumber, CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                String choiceIndex = bt.getTag().toString();
                String queryIndex = bt.getTag(tagKey).toString();
                putSingleMatrixData(isSubQuestion, question, finalNumber,choiceIndex,queryIndex);
            }
        }

        /** Appends matrix checkbox selections to the answer data. */
        private void onMatrixCheckChanged(CheckBox finalBox, boolean finalNumberIndex, boolean isSubQuestion, int question, int finalNumber, CompoundButton buttonView, boolean isChecked) {
            try {
                // The tag is row:column; for example, "1:2" updates key "1" of answerMatrix with
                // column "2".
                String checkIndex = finalBox.getTag().toString();
                checkIndex = checkIndex.split(":")[1];
                JSONObject multipleMatrix;

                if (finalNumberIndex){
                    String queryTag = finalBox.getTag(tagKey).toString();
                    multipleMatrix = answerData.getAnswerFromList(queryTag,answerList).getJSONObject("answerMatrix");
                }else {
                    if (isSubQuestion) {
                        multipleMatrix = answerList.get(question - 1).getJSONArray("subAnswers").getJSONObject(finalNumber).getJSONObject("answerMatrix");
                    }else{
                        // A top-level matrix gets its answerMatrix on the first change;
                        // sub-questions rely on the placeholder from createSubAnswerObj.
                        if (!answerList.get(finalNumber).toString().contains("answerMatrix")) {
                            JSONObject matrix = new JSONObject();
                            answerList.get(finalNumber).put("answerMatrix", matrix);
                        }
                        multipleMatrix = answerList.get(finalNumber).getJSONObject("answerMatrix");
                    }
                }
                updateMatrixChoice(isChecked,checkIndex, multipleMatrix, finalBox.getTag().toString().split(":")[0]);
            } catch (Exception e) {
                LogUtils.error("multiple_matrix Exception:"+e.toString());
            }
        }

        /** Entry point for the separate checkbox listener classes. */
        public static void onFreeformCheckChangedStatic(QuestionPageFragment target, int question, CheckBox finalCheckBox, boolean finalNumberIndex, boolean isSubQuestion, int finalNumber, int lastNumber, EditText finalFreeEditText, CompoundButton buttonView, boolean isChecked){
            target.onFreeformCheckChanged(question,finalCheckBox, finalNumberIndex,isSubQuestion,finalNumber,lastNumber,finalFreeEditText, buttonView,isChecked);
        }

        /** Entry point for the separate radio button listener classes. */
        public static void onChoiceChangedStatic(QuestionPageFragment pf, RadioButton radioBtn, boolean isSubQuestion, int question, int finalNumber, String choiceIndex, CompoundButton buttonView, boolean isChecked){
            pf.onSingleChoiceChecked(radioBtn,isSubQuestion,question,finalNumber,choiceIndex, buttonView, isChecked);
        }

        /** Entry point for the separate matrix listener classes. */
        public static void onRadioTagCheckedStatic(QuestionPageFragment pf, RadioButton bt, boolean isSubQuestion, int question, int finalNumber, CompoundButton buttonView, boolean isChecked){
            pf.onRadioTagChecked(bt,isSubQuestion,question,finalNumber,buttonView,isChecked);
        }

        /** Entry point for the separate matrix listener classes. */
        public static void onRadioIdCheckedStatic(QuestionPageFragment pf, RadioButton bt, boolean isSubQuestion, int question, int finalNumber, CompoundButton buttonView, boolean isChecked){
            pf.onRadioIdChecked(bt,isSubQuestion,question,finalNumber,buttonView,isChecked);
        }

        /** Appends checkbox selections to the "answerChoice" string and toggles the freeform field. */
        private void onFreeformCheckChanged(int question, CheckBox finalCheckbox, boolean finalNumberIndex, boolean isSubQuestion, int finalNumber, int lastNumber, EditText finalFreeEditText, CompoundButton buttonView, boolean isChecked) {

            // For sub-questions this is the parent's position, since question is the parent's
            // number+1.
            int lastIndex = question -1;
            try {
                String checkIndex = finalCheckbox.getTag().toString();
                String questionTag = finalCheckbox.getTag(tagKey).toString();
                JSONObject mul = null;
                if (finalNumberIndex){
                    mul = answerData.getAnswerFromList(questionTag,answerList);
                }else {
                    if (isSubQuestion) {
                        mul = answerList.get(lastIndex).getJSONArray("subAnswers").getJSONObject(finalNumber);
                    } else{
                        mul = answerList.get(finalNumber);
                    }
                }
                int index = Integer.parseInt(checkIndex);
                // Checking the unlocking option enables the box and stores an empty
                // answerFreeform; unchecking clears the box and removes the key. Both happen
                // before the choice list is updated.
                if (index == lastNumber && isChecked) {
                    enableFreeform(finalFreeEditText);
                    putSingleChoiceData(isSubQuestion, question, finalNumber, "","answerFreeform",questionTag);
                }
                if (index == lastNumber && !isChecked) {
                    clearFreeform(finalFreeEditText);
                    clearChoiceData(isSubQuestion, question, finalNumber, "answerFreeform",questionTag);
                }
                updateChoiceList(isChecked, checkIndex, mul);
            } catch (Exception e) {
                LogUtils.error("questionnaire multiple_choices_with_freeform Exception:"+e.toString());
            }
        }

        /** Stores a single value into the answer JSON under the given key. */
        private void putSingleChoiceData(boolean isSubQuestion, int question, int finalNumber, String choiceIndex, String values,String questionTag) {
            // Three routes: a non-empty tag finds the answer through answerData by numberIndex;
            // otherwise top-level answers use answerList[number] and sub-questions use
            // answerList[question-1].subAnswers[number].
            int lastNumber = question - 1;
            try {
                if (!questionTag.equals("")){
                    JSONObject finalAnswerJsonObj = answerData.getAnswerFromList(questionTag, answerList);
                    finalAnswerJsonObj.put(values, choiceIndex);
                }else {
                    if (!isSubQuestion) {
                        answerList.get(finalNumber).put(values, choiceIndex);
                    }else {
                        answerList.get(lastNumber).getJSONArray("subAnswers").getJSONObject(finalNumber).put(values, choiceIndex);
                    }
                }
            } catch (JSONException e) {
                LogUtils.error("questionnaire putSingleChoiceData JSONException : " + e.toString());
                // Rethrown unchecked, so it escapes the UI listener that called this method.
                throw new RuntimeException(e);
            }
        }

        /** Removes a stored single-choice value (e.g. when switching away). */
        private void clearChoiceData(boolean isSubQuestion, int question, int finalNumber, String values, String questionTag) {
            // Routed like putSingleChoiceData; the key is removed only if present.
            int lastNumber = question - 1;
            try {
                if (!questionTag.equals("")){
                    JSONObject finalAnswerJsonObj = answerData.getAnswerFromList(questionTag, answerList);
                    if (finalAnswerJsonObj.has(values)) {
                        finalAnswerJsonObj.remove(values);
                    }
                } else {
                    if (!isSubQuestion) {
                        if (answerList.get(finalNumber).has(values)) {
                            answerList.get(finalNumber).remove(values);
                        }
                    }
                    if (isSubQuestion) {
                        if (answerList.get(lastNumber).getJSONArray("subAnswers").getJSONObject(finalNumber).has(values)) {
                            answerList.get(lastNumber).getJSONArray("subAnswers").getJSONObject(finalNumber).remove(values);
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtils.error("questionnaire clearChoiceData JSONException : " + e.toString());
                throw new RuntimeException(e);
            }
        }

        /**
         * Adds or removes a choice index from the "answerChoice" comma-separated list,
         * maintaining the list in sorted (ascending) order.
         */
        private void updateChoiceList(boolean isChecked, String choiceIndex, JSONObject mul) {
            try {
                // A list without commas is handled as a single value. An empty one takes
                // choiceIndex, another index is appended unsorted ("2" then "0" gives "2,0"), and
                // unchecking that same index removes the key.
                String currentChoice = "";
                if (mul.has("answerChoice")) {
                    currentChoice = mul.getString("answerChoice");
                }
                List<String> choiceList = new ArrayList<String>();
                // 単数選択の場合分け
                if (!currentChoice.contains(",")) {
                    if (currentChoice.equals("")) {
                        mul.put("answerChoice", choiceIndex);
                    } else {
                        if (!choiceIndex.equals(currentChoice) && isChecked) {
                            currentChoice = currentChoice + "," + choiceIndex;
                            mul.put("answerChoice", currentChoice);
                        }
                        if (choiceIndex.equals(currentChoice) && !isChecked) {
                            mul.remove("answerChoice");
                        }
                    }
                    LogUtils.info("questionnaire After add currentChoice : " + mul.toString());
                } else {
                    // With commas, unchecking rebuilds the list without choiceIndex, so "1,2,3"
                    // minus "2" gives "1,3". Checking a new index appends it and sorts as strings,
                    // so "2,3" plus "1" gives "1,2,3", and "10" sorts before "2".
                    String[] tmp = currentChoice.split(",");
                    boolean exist = false;
                    // 当前的数据中是否存在，不存在则一起。存在则去除,
                    for (int k = 0; k < tmp.length; k++) {
                        // Checking an index that is already present changes nothing.
                        if (tmp[k].equals(choiceIndex)) {
                            exist = true;
                        } else {
                            if (!isChecked) {
                                choiceList.add(tmp[k]);
                            }
                        }
                    }

                    if (!exist && isChecked) {
                        // 逗号，+1 是最后一个
                        String[] targetList = new String[tmp.length + 1];
                        for (int i = 0; i < tmp.length; i++) {
                            targetList[i] = tmp[i];
                        }
                        targetList[targetList.length-1] = choiceIndex;
                        Arrays.sort(targetList);
                        String adding="";
                        for (int j = 0; j < targetList.length; j++) {
                            if (j == (targetList.length - 1)) {
                                adding = adding + targetList[j];
                            }else {
                                adding = adding + targetList[j] +",";
                            }
                        }
                        mul.put("answerChoice", adding);
                    }
                    if (!isChecked && exist) {
                        String targetResult = "";
                        for (int k = 0; k < choiceList.size(); k++) {
                            if (k == (choiceList.size() - 1)) {
                                targetResult = targetResult + choiceList.get(k);
                            } else {
                                targetResult = targetResult + choiceList.get(k) + ",";
                            }
                        }
                        mul.put("answerChoice", targetResult);
                        LogUtils.info("questionnaire After deal currentChoice : " + mul.toString());
                    }
                }
            } catch (Exception e) {
                LogUtils.error("multiple_choices Exception : " + e.toString());
            }
        }

        // マトリックスの選択肢処理
        private void updateMatrixChoice(boolean isChecked, String choiceIndex, JSONObject mul, String itemIndex) {
            // Applies the same list rules as updateChoiceList to the value under the row key
            // itemIndex in answerMatrix; for example, row "1" holding "0,2" plus column 1 gives
            // "0,1,2".
            try {
                String currentChoice = "";
                List<String> choiceList = new ArrayList<>();
                if (mul.length() != 0) {
                    // 存在するリストからcurrentChoiceを算出
                    Iterator<String> keyss = mul.keys();
                    // Scans the keys for the row; a row that is absent starts from an empty list.
                    boolean keyExist = false;
                    while (keyss.hasNext()) {
                        String key = keyss.next();
                        if (key.equals(itemIndex)) {
                            keyExist = true;
                        }
                    }
                    if(keyExist){
                        currentChoice = mul.getString(itemIndex);
                    }
                }
                // 単数選択の場合分け
                if (!currentChoice.contains(",")) {
                    if (currentChoice.equals("")) {
                        mul.put(itemIndex, choiceIndex);
                    } else {
                        if (!choiceIndex.equals(currentChoice) && isChecked) {
                            currentChoice = currentChoice + "," + choiceIndex;
                            mul.put(itemIndex, currentChoice);
                        }
                        if (choiceIndex.equals(currentChoice) && !isChecked) {
                            mul.remove(itemIndex+"");
                        }
                    }
                    LogUtils.info("questionnaire choiceData.put : " + mul.toString());
                } else {
                    String[] tmp = currentChoice.split(",");
                    boolean exist = false;
                    // 当前的数据中是否存在，不存在则一起。存在则去除,
                    for (int k = 0; k < tmp.length; k++) {
                        if (tmp[k].equals(choiceIndex)) {
                            exist = true;
                        } else {
                            if (!isChecked) {
                                choiceList.add(tmp[k]);
                            }
                        }
                    }

                    if (!exist && isChecked) {
                        // 逗号，+1 是最后一个
                        String[] targetList = new String[tmp.length + 1];
                        for (int i = 0; i < tmp.length; i++) {
                            targetList[i] = tmp[i];
                        }
                        targetList[targetList.length-1] = choiceIndex;
                        Arrays.sort(targetList);
                        String adding="";
                        for (int j = 0; j < targetList.length; j++) {
                            if (j == (targetList.length - 1)) {
                                adding = adding + targetList[j];
                            }else {
                                adding = adding + targetList[j] +",";
                            }
                        }
                        mul.put(itemIndex, adding);
                    }
                    if (!isChecked && exist) {
                        String targetResult = "";
                        for (int k = 0; k < choiceList.size(); k++) {
                            if (k == (choiceList.size() - 1)) {
                                targetResult = targetResult + choiceList.get(k);
                            } else {
                                targetResult = targetResult + choiceList.get(k) + ",";
                            }
                        }
                        mul.put(itemIndex, targetResult);
                        LogUtils.error("questionnaire After delete MC answerChoice : " + mul.toString());
                    }
                }
            } catch (Exception e) {
                LogUtils.error("questionnaire multiple_choices Exception : " + e.toString());
            }
        }

        private void putSingleMatrixData(boolean isSubQuestion, int question, int finalNumber, String matrixIndex,String quextionTag) {
            LogUtils.infoWithTag("info","putSingleMatrixData: "+quextionTag);
            int lastChoiceIdx = question - 1;
            try {
                JSONObject finalJsonObj;
                // matrixIndex is row:column; for example, "2:4" stores answerMatrix["2"] = "4",
                // replacing any earlier column for that row.
                String inner = matrixIndex.split(":")[0];
                String third = matrixIndex.split(":")[1];

                if (!quextionTag.equals("")){
                    // numberIndex定義の質問
                    finalJsonObj = answerData.getAnswerFromList(quextionTag,answerList);
                    if (!finalJsonObj.has("answerMatrix")){
                        JSONObject matrixData = new JSONObject();
                        finalJsonObj.put("answerMatrix", matrixData);
                    }
                    finalJsonObj.getJSONObject("answerMatrix").put(inner, third);
                }else {
                    if (!isSubQuestion) {
                        if (!answerList.get(finalNumber).toString().contains("answerMatrix")) {
                            // 初回記録時に作成
                            JSONObject matrixData = new JSONObject();
                            answerList.get(finalNumber).put("answerMatrix", matrixData);
                        }
                        answerList.get(finalNumber).getJSONObject("answerMatrix").put(inner, third);
                        LogUtils.info("questionnaire SEND matrixData: " + answerList.get(finalNumber).toString());
                    }else {
                        answerList.get(lastChoiceIdx).getJSONArray("subAnswers").getJSONObject(finalNumber).getJSONObject("answerMatrix").put(inner, third);//lastChoiceIdx対象のお題、number 項目
                        LogUtils.info("questionnaire  matrixData : " + lastChoiceIdx + " " + answerList.get(lastChoiceIdx).toString() );
                    }
                }

            } catch (JSONException e) {
                LogUtils.error("questionnaire putSingleMatrixData JSONException : " + e.toString());
                throw new RuntimeException(e);
            }
        }

        /** Binds a freeform text field to persist input to the answer data. Converts date/time input to millis before storing where applicable. */
        private void bindFreeformText(EditText freeForm, boolean isSubQuestion, int finalNumber, int question, int freeQuestionKey, int maxKey, String queryIndex) {
            // Applies the length limit and shared styling, then stores the text on every edit,
            // converted by freeQuestionKey: 0 turns date text into milliseconds, 1 turns time text
            // into milliseconds, and anything else is stored as typed.
            InputFilter[] maxLength=new InputFilter[1];
            //最大文字数の制限
            maxLength[0]=new InputFilter.LengthFilter(maxKey);
            Drawable drawable = ResourcesCompat.getDrawable(AppUtils.getResources(), ResourceIds.Fraction.questionnaire_edit_background, AppUtils.getAppContext().getTheme());

            freeForm.setTextAppearance(ResourceIds.Style.questionnaire_text);
            freeForm.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
            freeForm.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            freeForm.setMinHeight(getResources().getDimensionPixelSize(minHeightRes));
            freeForm.setBackground(drawable);
            // setFilters replaces any earlier filters with this single length limit.
            freeForm.setFilters(maxLength);

            // 入力された時に即Set
            freeForm.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String result = s.toString();
                    if (freeQuestionKey == 0) {
                        // The displayed date is also passed to questionnaireUi before it is
                        // converted.
                        questionnaireUi.setDateText(result);
                        long dateClickData = DateUtils.parseDateMillis(result);
                        result = dateClickData + "";
                    }
                    if(freeQuestionKey == 1){
                        questionnaireUi.setTimeText(result);
                        long timeClickData = DateUtils.parseTimeMillis(result);
                        result = ""+timeClickData;
                    }
                    // Routed by queryIndex, like every other answer write.
                    putSingleChoiceData(isSubQuestion, question, finalNumber, result,"answerFreeform",queryIndex);
                }
            });
        }

    }

}
