/*
 * Checks QuestionnaireView.showCheckPage on a page holding one free-text question and its answer,
 * matched by number 0 and page 0. The page fragment is attached under the activity's content view
 * first so that its view exists; showCheckPage then fills the page's container, and after idling
 * each child is read as text. The answer's freeform text must be among those texts, and the answer
 * list must still hold its single entry.
 */
package jp.co.draratro.mc.musicpro.util.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.ProjectManagerActivity;
import jp.co.draratro.mc.musicpro.ui.QuestionnaireFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The questionnaire's check page, which lists the answers before they are sent. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireViewTest {

    @Test
    public void checkPageListsAPlainAnswerAndKeepsIt() throws Exception {
        ProjectManagerActivity activity = Robolectric.buildActivity(ProjectManagerActivity.class).setup().get();
        QuestionnaireFragment.QuestionPageFragment page = new QuestionnaireFragment.QuestionPageFragment();
        // commitNow attaches the page at once, so requireView works without idling first.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        JSONArray questions = new JSONArray("[{\"number\":0,\"page\":0,\"type\":\"text\",\"title\":\"Name\"}]");
        List<JSONObject> answers = new ArrayList<>(List.of(
                new JSONObject("{\"number\":0,\"page\":0,\"mandatory\":false,\"answerFreeform\":\"Hello\"}")));

        new QuestionnaireView().showCheckPage(answers, page, questions, p -> { });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        ViewGroup list = page.requireView().findViewById(R.id.questionnaire_page_container);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child is cast to TextView; any other kind of child would throw here.
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertTrue(texts.toString(), texts.contains("Hello"));
    }
}
