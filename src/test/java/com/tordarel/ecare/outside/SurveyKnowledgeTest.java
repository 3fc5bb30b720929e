/*
 * Robolectric tests of the survey shown after a payment, the per-survey chance read from the
 * string table, and knowledge-base search with article feedback. Two tests start from
 * PushInboxTest.home and drive MainActivity directly, while the chance test swaps the app's string
 * table and calls SurveyUtil with no screen.
 */
package com.tordarel.ecare.outside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.tordarel.ecare.App;
import com.tordarel.ecare.Device;
import com.tordarel.ecare.fragments.QuestionsAndAnswersFragment;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.StringTable;
import com.tordarel.ecare.util.SurveyUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The survey after a payment, the knowledge base (QuestionsAndAnswersFragment has no caller). */
@RunWith(RobolectricTestRunner.class)
public class SurveyKnowledgeTest {

    @Test
    public void paymentOffersTheSurveyAndAnswersGetTheNextQuestion() {
        Device device = PushInboxTest.home();
        // Opens the payment result dialog directly with a success flag, an amount and a bill id,
        // as if a payment had gone through.
        device.current(MainActivity.class).openPaymentResultDialog(true, "100", "B-200001");
        device.settle();
        assertTrue(device.texts(), device.texts().contains("How likely are you to recommend us?"));
        // Selecting the score 9 and submitting must bring the follow-up question.
        device.click("9").click("survey_submit_button");
        assertTrue(device.texts(), device.texts().contains("What can we do better?"));
    }

    @Test
    public void surveyChanceComesFromTheStringTable() throws Exception {
        // The table gives survey 53 a chance of 100, survey 54 a chance of 0 and survey 47 a
        // non-number, covering the always, never and unreadable cases.
        App.getApplication().setStringTable(new StringTable(new JSONObject(
                "{\"survey_sandsiv_id53\":\"100\",\"survey_sandsiv_id54\":\"0\",\"survey_sandsiv_id47\":\"x\"}")));
        assertTrue(SurveyUtil.shouldCreateSurvey(SurveyUtil.SurveyNumber.S53));
        assertFalse(SurveyUtil.shouldCreateSurvey(SurveyUtil.SurveyNumber.S54));
        assertFalse("unreadable chance never shows", SurveyUtil.shouldCreateSurvey(SurveyUtil.SurveyNumber.S47));
        // The URL is built from the survey number, here 53, followed by a customerId query
        // parameter.
        assertTrue(SurveyUtil.getSurveyUrl("53").startsWith("https://survey.example/digi/53/?customerId="));
    }

    @Test
    public void searchOpensAnArticleAndSendsFeedback() {
        Device device = PushInboxTest.home();
        // The fragment is placed on the back stack by replaceFragment, not reached through a menu.
        device.current(MainActivity.class).replaceFragment(new QuestionsAndAnswersFragment(), true);
        // A query with no match shows a toast rather than an empty list.
        device.settle().type("query_edit_text", "zzz-nothing").click("query_button");
        assertEquals(App.getApplication().getString("knowledge_base_no_articles_found"), ShadowToast.getTextOfLatestToast());
        device.type("query_edit_text", "roaming").click("query_button");
        ListView list = (ListView) device.find("articles_list");
        // The roaming query must find exactly one article, which is tapped at position 0 next.
        assertEquals(1, list.getAdapter().getCount());
        // Passing the first child, position 0 and id 0 runs the list's item click listener as a
        // tap would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        device.settle();
        assertTrue(device.describe(), device.describe().contains("ArticleFragment"));
        assertSame("the article's pop-ups get the screen's window", device.current(), device.find("article_web_view").getContext());
        // Feedback is confirmed in a dialog through its localized yes text.
        device.click("article_helpful_button").click(App.getApplication().getString("yes"));
        assertNull("the button hides once feedback is sent", device.find("article_helpful_button"));
    }
}
