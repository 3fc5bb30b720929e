/*
 * Builds survey endpoint URLs and answer payloads, turns a survey JSON response into Survey and
 * SurveyQuestion models, and decides at random whether to show a survey. parseSurvey calls
 * parseSettings and parseQuestions. parseQuestions hands each question to parseLanguage and
 * parseOptions, and parseLanguage passes the question's HTML text to parseQuestionTexts. Every
 * level catches its own exceptions, so a bad or missing field leaves the model's default and the
 * caller still gets an object back.
 */
package com.tordarel.ecare.util;

import android.graphics.Color;
import android.text.Html;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Survey;
import com.tordarel.ecare.model.SurveyQuestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SurveyUtil {

    public static String getSurveyUrl(String sandsivId) {
        String msisdn = App.getApplication().getSubscriberId();
        String lang = App.getApplication().getLocale();
        // Only "en" and "mk" pass through; null or any other locale falls back to "mk". The
        // subscriber ID and the language are inserted without URL encoding.
        if (lang == null || (!lang.equals("en") && !lang.equals("mk"))) {
            lang = "mk";
        }
        return String.format("https://survey.example/digi/%s/?customerId=%s&language=%s", sandsivId, msisdn, lang);
    }

    public static String getAnswerSurveyUrl(String sandsivId) {
        // Same path as getSurveyUrl but without the customer and language query.
        return String.format("https://survey.example/digi/%s/", sandsivId);
    }

    /**
     * Produces {"answers":[{"id":answerId,"message":answer}]}. If a put fails, the partly built
     * object is returned.
     */
    public static JSONObject getAnswerSurveyParams(int answerId, String answer) {
        JSONObject params = new JSONObject();
        try {
            JSONObject object = new JSONObject();
            object.put("id", answerId);
            object.put("message", answer);
            JSONArray answers = new JSONArray();
            answers.put(object);
            params.put("answers", answers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * All top-level members are optional, but one try wraps them all. A failure such as a
     * non-boolean finish therefore skips everything after it, including the questions, and a null
     * argument yields an empty Survey.
     */
    public static Survey parseSurvey(JSONObject jsonObject) {
        Survey survey = new Survey();
        try {
            if (jsonObject.has("error")) {
                survey.error = jsonObject.getString("error");
            }
            if (jsonObject.has("settings")) {
                JSONObject settingsObject = jsonObject.getJSONObject("settings");
                if (settingsObject != null) {
                    parseSettings(survey, settingsObject);
                }
            }
            if (jsonObject.has("hash")) {
                survey.hash = jsonObject.getString("hash");
            }
            if (jsonObject.has("state")) {
                survey.state = jsonObject.getString("state");
            }
            if (jsonObject.has("finish")) {
                survey.finish = jsonObject.getBoolean("finish");
            }

            survey.questions = parseQuestions(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return survey;
    }

    /**
     * Each setting has its own try, so one bad value does not block the rest. A color falls back
     * to a resource color only when parsing throws, for example on an unrecognized color string. A
     * missing key leaves the field at its default.
     */
    public static void parseSettings(Survey survey, JSONObject jsonObject) {
        try {
            if (jsonObject.has("DIGI_POPUP_QUESTION_BG_COLOR")) {
                survey.popupBackgroundColor = Color.parseColor(jsonObject.getString("DIGI_POPUP_QUESTION_BG_COLOR"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            survey.popupBackgroundColor = App.getApplication().getApplicationContext().getResources().getColor(R.color.lava_white);
        }
        try {
            if (jsonObject.has("DIGI_POPUP_QUESTION_FONT_COLOR")) {
                survey.popupTextColor = Color.parseColor(jsonObject.getString("DIGI_POPUP_QUESTION_FONT_COLOR"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            survey.popupTextColor = App.getApplication().getApplicationContext().getResources().getColor(R.color.lava_black);
        }
        try {
            if (jsonObject.has("DIGI_POPUP_BUTTON_BG_COLOR")) {
                survey.submitBackgroundColor = Color.parseColor(jsonObject.getString("DIGI_POPUP_BUTTON_BG_COLOR"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            survey.submitBackgroundColor = App.getApplication().getApplicationContext().getResources().getColor(R.color.lava_red);
        }
        try {
            if (jsonObject.has("DIGI_POPUP_BUTTON_FONT_COLOR")) {
                survey.submitTextColor = Color.parseColor(jsonObject.getString("DIGI_POPUP_BUTTON_FONT_COLOR"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            survey.submitTextColor = App.getApplication().getApplicationContext().getResources().getColor(R.color.lava_white);
        }
        try {
            if (jsonObject.has("DIGI_BUTTON_SUBMIT_TEXT")) {
                survey.submitText = jsonObject.getString("DIGI_BUTTON_SUBMIT_TEXT");
            }
        } catch (Exception ignored) {}
        try {
            if (jsonObject.has("DIGI_POPUP_TITLE")) {
                survey.title = jsonObject.getString("DIGI_POPUP_TITLE");
            }
        } catch (Exception ignored) {}
        try {
            if (jsonObject.has("DIGI_PAGE_TIMEOUT")) {
                // A value of 30 becomes 30000.
                survey.timeout = jsonObject.getInt("DIGI_PAGE_TIMEOUT") * 1000; // DIGI_PAGE_TIMEOUT is in seconds
            }
        } catch (Exception ignored) {}
    }

    /**
     * Always returns a list, empty when there are no questions. A question that throws while its
     * id or type is read ends the loop, keeping the questions already added.
     */
    public static List<SurveyQuestion> parseQuestions(JSONObject jsonObject) {
        List<SurveyQuestion> questions = new ArrayList<>();
        try {
            if (jsonObject.has("questions")) {
                JSONArray array = jsonObject.getJSONArray("questions");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject questionObject = array.getJSONObject(i);
                        SurveyQuestion question = new SurveyQuestion();
                        // A missing id or type keeps the SurveyQuestion defaults.
                        if (questionObject.has("id")) {
                            question.id = questionObject.getInt("id");
                        }
                        if (questionObject.has("type")) {
                            question.type = questionObject.getString("type");
                        }
                        parseLanguage(question, questionObject);
                        parseOptions(question, questionObject);

                        questions.add(question);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return questions;
    }

    /**
     * The language text holds HTML and is parsed only when it is non-empty; any error message is
     * stored on the question.
     */
    private static void parseLanguage(SurveyQuestion question, JSONObject jsonObject) {
        if (jsonObject.has("language")) {
            try {
                JSONObject languageObject = jsonObject.getJSONObject("language");
                if (languageObject != null) {
                    if (languageObject.has("error")) {
                        question.error = languageObject.getString("error");
                    }
                    if (languageObject.has("text")) {
                        String questionText = languageObject.getString("text");
                        if (questionText != null && !questionText.isEmpty()) {
                            parseQuestionTexts(question, questionText);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void parseOptions(SurveyQuestion question, JSONObject jsonObject) {
        if (jsonObject.has("options")) {
            try {
                JSONObject optionsObject = jsonObject.getJSONObject("options");
                if (optionsObject != null) {
                    if (optionsObject.has("render_type")) {
                        question.render_type = optionsObject.getString("render_type");
                    }
                    if (optionsObject.has("required")) {
                        // required and number are read as text and then parsed, so both "1" and 1
                        // work. A non-numeric value throws and skips the option fields after it.
                        question.required = Integer.parseInt(optionsObject.getString("required"));
                    }
                    if (optionsObject.has("number")) {
                        question.number = Integer.parseInt(optionsObject.getString("number"));
                    }
                    if (optionsObject.has("start_from_0")) {
                        // Only the exact text "1" counts as true.
                        question.start_from_0 = optionsObject.getString("start_from_0").equals("1");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * header is the text of the first h6, or empty if there is none. spans lists the class name of
     * every span in document order. description is the whole HTML as plain text with the header
     * text removed and trimmed, so "<h6>Title</h6><p>Body</p>" gives header "Title" and
     * description "Body".
     */
    private static void parseQuestionTexts(SurveyQuestion question, String questionText) {
        try {
            Document doc = Jsoup.parse(questionText);
            Element h6 = doc.selectFirst("h6");
            Elements elements = doc.select("span");
            question.header = h6 != null ? h6.text() : "";
            List<String> spans = new ArrayList<>();
            for (Element span : elements) {
                spans.add(span.className());
            }
            question.spans = spans;
            // replace removes every occurrence of the header text, not just the heading; an empty
            // header leaves the text unchanged.
            question.description = Html.fromHtml(questionText).toString().replace(question.header, "").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean shouldCreateSurvey(SurveyNumber surveyNumber) {
        double value = -1;
        try {
            // The percentage comes from the string keyed "survey_sandsiv_id" plus the survey
            // number, such as "survey_sandsiv_id47" for S47. If reading or parsing it throws,
            // value stays -1 and the result is always false.
            value = Double.parseDouble(App.getApplication().getString("survey_sandsiv_id" + surveyNumber.toInt())); // percentage chance of showing the survey
        } catch (Exception ignored) {
        }

        Random rnd = new Random();
        int max_random = 100;
        int min_random = 1;
        int randomNumber = rnd.nextInt(max_random) + min_random; // 1-100
        // nextInt(100) + 1 spans 1 to 100. A value of 25 shows the survey on 25 of the 100
        // outcomes, 0 or below never shows it, and 100 or more always does.
        return randomNumber <= value;
    }

    /**
     * Each constant carries the number used in the percentage key. toString returns that same
     * number, so string concatenation and toInt give the same text.
     */
    public static enum SurveyNumber {
        S47(47),
        S51(51),
        S52(52),
        S53(53),
        S54(54),
        NONE(-1);

        private final int num;

        SurveyNumber(int num) {
            this.num = num;
        }

        public int toInt() {
            return num;
        }

        @Override
        public String toString() {
            return String.valueOf(num);
        }
    }
}
