/*
 * Shows a survey in a dialog at the bottom of the screen and posts one answer at a time. The
 * survey comes as a serialized Survey or as a JSON string parsed in onCreateDialog.
 * setupQuestionsLayout calls addQuestion for each question, which builds the answer widget for
 * that question's type. The fields answer, questionId and currentQuestionType are shared by these
 * builders, the widget listeners, the close and submit handlers and the loader callbacks.
 * postAnswers starts a loader whose result either rebuilds the questions from the reply or
 * dismisses the dialog.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Survey;
import com.tordarel.ecare.model.SurveyQuestion;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.ui.SurveyButton;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.KeyboardUtil;
import com.tordarel.ecare.util.SurveyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SurveyFragmentDialog extends DialogFragment {

    /**
     * Here the payload is stored as text under "id" and is later parsed as the survey's JSON, not
     * used as an identifier.
     */
    public static SurveyFragmentDialog create(String payload) {
        SurveyFragmentDialog fragment = new SurveyFragmentDialog();
        Bundle bundle = new Bundle();
        bundle.putString("id", payload);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The Survey is stored under "survey"; onCreateDialog reads this key before "id", so this form
     * wins if both are present.
     */
    public static SurveyFragmentDialog create(Survey survey) {
        SurveyFragmentDialog fragment = new SurveyFragmentDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("survey", survey);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A single fixed ID, so only one answer request can be registered with the LoaderManager at a
     * time.
     */
    private static final int SURVEY_ANSWER_LOADER_ID = 1;
    private Survey survey;
    /**
     * Current answer text. null means nothing to send yet, and postAnswers stops on it. The empty
     * string is a valid answer that still gets sent.
     */
    private String answer = "";
    /**
     * Question the answer belongs to. It stays -1 until some question is built, and postAnswers
     * does nothing while it is -1.
     */
    private int questionId = -1;
    private LinearLayout questions_layout;
    private TextView survey_submit_button;
    /**
     * Type of the most recently built question. The close and submit handlers read it to decide on
     * a final post or hiding the keyboard.
     */
    private String currentQuestionType;
    private Tracker mTracker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Survey Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Survey Screen");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_survey, null);
        // Reset on each dialog creation so a survey from an earlier creation never carries over
        // when the arguments cannot be read.
        survey = null;
        Bundle bundle = getArguments();

        if (bundle != null) {
            // A wrong-typed argument, or a payload that is not the survey's JSON, is ignored and
            // leaves survey null. The dialog then has no title or questions, and submit has no
            // listener.
            try {
                survey = (Survey) bundle.getSerializable("survey");
                if (survey == null && bundle.getString("id") != null) {
                    survey = SurveyUtil.parseSurvey(new JSONObject(bundle.getString("id")));
                }
            } catch (Exception ignored) {}

        }
        ConstraintLayout survey_layout = dialogView.findViewById(R.id.survey_layout);

        questions_layout =  dialogView.findViewById(R.id.questions_layout);
        ImageView close_icon = dialogView.findViewById(R.id.close_icon);
        close_icon.setOnClickListener(v -> {
            // Only the text-message type, which hides the submit button, posts on close. It first
            // sets answer to "" so postAnswers' null check lets it through.
            if (currentQuestionType != null && currentQuestionType.equalsIgnoreCase("QuestionTextMessageDIGI")) {
                answer = "";
                postAnswers();
            }
            dismiss();
        });
        survey_submit_button = dialogView.findViewById(R.id.survey_submit_button);

        TextView survey_title = dialogView.findViewById(R.id.survey_title);
        if (survey != null) {

            // A colour value of 0 means the survey set no colour, so the layout's own colour
            // stays; this also means fully transparent black can't be set.
            if (survey.popupBackgroundColor != 0) {
                survey_layout.setBackgroundColor(survey.popupBackgroundColor);
            }

            if (survey.submitBackgroundColor != 0) {
                survey_submit_button.setBackgroundColor(survey.submitBackgroundColor);
            }
            if (survey.submitTextColor != 0) {
                survey_submit_button.setTextColor(survey.submitTextColor);
            }
            survey_submit_button.setText(survey.submitText);
            // The keyboard is hidden only for the open-text type, the only type that shows one,
            // before the answer is sent.
            survey_submit_button.setOnClickListener((v) -> {
                if (getActivity() != null) {
                    if (currentQuestionType != null && currentQuestionType.equalsIgnoreCase("QuestionOpenDIGI")) {
                        KeyboardUtil.hideKeyboard(getActivity());
                    }
                }
                postAnswers();
            });

            survey_title.setText(survey.title);
            setupQuestionsLayout();
        }
        // The view is set on the created dialog, not the builder, so that setView's zero spacing
        // values can remove the default padding around it.
        AlertDialog dialog1 = dialog.create();
        if (dialog1.getWindow() != null) {
            // Bottom gravity and a transparent window background make the dialog show only the
            // layout's own shape at the foot of the screen.
            dialog1.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog1.setView(dialogView, 0, 0, 0, 0);
        dialog1.setCanceledOnTouchOutside(true);
        dialog1.setInverseBackgroundForced(true);
        return dialog1;
    }



    private void setupQuestionsLayout() {
        // Called again from the loader's posted runnable; these checks cover a view or survey that
        // is not there at that point.
        if (questions_layout == null) return;
        if (survey == null) return;

        // Clears the previous questions before rebuilding, so a reply's new question list replaces
        // the old one instead of adding to it.
        questions_layout.removeAllViews();
        if (survey.questions != null && survey.questions.size() > 0) {

            for(SurveyQuestion question : survey.questions) {
                addQuestion(question);
            }
        }
    }

    private void addQuestion(SurveyQuestion question) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.survey_question_layout, null);
        final LinearLayout question_answers_layout = view.findViewById(R.id.survey_answers_layout);
        final TextView survey_header = view.findViewById(R.id.survey_header);
        if (question.header != null) {
            survey_header.setText(question.header);
            // An empty header hides the view just as a null one does, so no blank line takes up
            // space.
            survey_header.setVisibility(question.header.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            survey_header.setVisibility(View.GONE);
        }
        final TextView survey_description = view.findViewById(R.id.survey_description);
        if (question.description != null) {
            survey_description.setText(question.description);
        }

        final LinearLayout spans_layout = view.findViewById(R.id.spans_layout);
        if (question.spans != null) {
            spans_layout.removeAllViews();
            spans_layout.setVisibility(View.VISIBLE);
            // Each span becomes a bar 50dp wide and 5dp high with a 5dp end margin, drawn blue
            // when the text is "steps active" in any case. A null span or any other text gives a
            // grey bar.
            for (String span : question.spans) {
                int height = getResources().getDimensionPixelSize(R.dimen.margin_5dp);
                int width = getResources().getDimensionPixelSize(R.dimen.margin_50dp);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                layoutParams.setMarginEnd(height);
                View span_view = new View(spans_layout.getContext());
                span_view.setLayoutParams(layoutParams);
                span_view.setBackgroundColor(getResources().getColor(span != null && span.equalsIgnoreCase("steps active") ? R.color.lava_blue : R.color.lava_gray));
                spans_layout.addView(span_view);
            }
        } else {
            spans_layout.setVisibility(View.GONE);
        }
        // Overwritten for each question added, so with several questions the last one's type
        // decides the close and submit behaviour.
        currentQuestionType = question.type;
        addQuestionAnswerLayout(question, question_answers_layout, survey_description);
        questions_layout.addView(view);
    }

    private void addQuestionAnswerLayout(SurveyQuestion question, LinearLayout question_answers_layout, TextView survey_description) {
        question_answers_layout.removeAllViews();
        // Also overwritten per question, so before any listener fires the id that gets posted is
        // the last built question's.
        questionId = question.id;

        if (question.type != null && question.type.equalsIgnoreCase("QuestionScalableDIGI")) {
            // null until the user picks a value, so submitting a scalable question with nothing
            // chosen sends no request.
            answer = null;
            if (survey_submit_button != null) survey_submit_button.setVisibility(View.VISIBLE);
            if (question.render_type != null && question.render_type.equalsIgnoreCase("numeric") && question.number > 0) {
                answer = null;
                Log.d("SurveyButton", "question_answers_layout:" + question_answers_layout.getWidth());
                // Weight sum equals the button count and each button has weight 1, so every button
                // gets an equal share of the row width.
                question_answers_layout.setWeightSum(question.number);
                final List<SurveyButton> buttons = new ArrayList<>();

                for (int i = 0; i < question.number; i++) {

                    LinearLayout.LayoutParams button_layout_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    button_layout_params.weight = 1;
                    button_layout_params.setMargins(1, 0, 1, 0);

                    SurveyButton button = new SurveyButton(question_answers_layout.getContext());
                    button.setLayoutParams(button_layout_params);
                    button.setTextColor(Color.BLACK);
                    // For example, with number 5 the labels are 1 to 5, or 0 to 4 when
                    // start_from_0 is set. The answer sent is the label text, so the third button
                    // sends "3" or "2".
                    int text = question.start_from_0 ? i : i + 1;
                    button.setText(String.valueOf(text));
                    button.setBackground(getResources().getDrawable(R.drawable.xml_transparent_background_black_border_rectangle));
                    // The tag is the loop index, which matches the button's position in the list,
                    // so deselectSurveyButtonsFrom can skip the clicked button by index.
                    button.setTag(i);
                    button.setSelectedSurveyAnswer(false);
                    button.setOnClickListener((v) -> {
                        if (v instanceof SurveyButton) {
                            ((SurveyButton) v).setSelectedSurveyAnswer(true);
                            deselectSurveyButtonsFrom(buttons, (Integer) v.getTag());
                            answer = button.getText().toString();
                            questionId = question.id;
                        }
                    });
                    buttons.add(button);
                    question_answers_layout.addView(button);
                }
            } else if (question.render_type != null && question.render_type.equalsIgnoreCase("star rating")) {
                answer = null;
                LinearLayout.LayoutParams ratingBarLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                ratingBarLayoutParams.gravity = Gravity.TOP;
                // A number of 0 or less falls back to five stars. Step size 1 limits the rating to
                // whole stars.
                int numStars = question.number > 0 ? question.number : 5;

                RatingBar ratingBar = new RatingBar(question_answers_layout.getContext(), null, android.R.attr.ratingBarStyleSmall);
                ratingBar.setNumStars(numStars);
                ratingBar.setStepSize(1);
                ratingBar.setMax(numStars);
                // The rating is reset before the listener is attached, so this change does not set
                // an answer.
                ratingBar.setRating(0);
                ratingBar.setIsIndicator(false);

                // The cast works because the small rating bar style draws with a LayerDrawable.
                // For the platform rating bar, layers 0, 1 and 2 are the background, secondary
                // progress and progress, each tinted on its own.
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(0).setColorFilter(Color.parseColor("#999999"), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(1).setColorFilter(Color.parseColor("#D1B000"), PorterDuff.Mode.SRC_ATOP);

                question_answers_layout.addView(ratingBar);

                ratingBar.setOnRatingBarChangeListener((rb, rating, fromUser) -> {
                    // The rating is cut to an int, so 4.0 stars is sent as "4".
                    answer = String.valueOf((int)rating);
                    questionId = question.id;
                });
            }
        }
        else if (question.type != null && question.type.equalsIgnoreCase("QuestionOpenDIGI")) {
            // Starts as "" rather than null, so submitting an untouched text field still posts an
            // empty answer.
            answer = "";
            if (survey_submit_button != null) survey_submit_button.setVisibility(View.VISIBLE);
            int height = getResources().getDimensionPixelSize(R.dimen.margin_60dp);
            LinearLayout.LayoutParams edit_text_layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            edit_text_layout_params.gravity = Gravity.TOP;

            AppCompatEditText editText = new AppCompatEditText(question_answers_layout.getContext());
            editText.setLayoutParams(edit_text_layout_params);
            editText.setGravity(Gravity.TOP);
            editText.setTextSize(12F);
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            editText.setFocusable(true);
            editText.setClickable(true);
            editText.setFocusableInTouchMode(true);
            editText.setTextColor(Color.BLACK);
            editText.setBackground(getResources().getDrawable(R.drawable.xml_transparent_background_black_border_rectangle));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit replaces the answer with the full current text, so the value
                    // posted is whatever the field holds at submit.
                    answer = s.toString();
                    questionId = question.id;
                }
            });
            question_answers_layout.addView(editText);
            // The 100 ms delay lets the field attach to the dialog before focus is requested and
            // the keyboard shown. Any exception there is ignored, leaving the field without the
            // keyboard.
            editText.postDelayed(() -> {
                try {
                    editText.requestFocus();
                    KeyboardUtil.showKeyboard(editText);
                    editText.clearFocus();
                    editText.requestFocus();
                } catch (Exception ignored) {}
            }, 100);

        }
        else if (question.type != null && question.type.equalsIgnoreCase("QuestionTextMessageDIGI")) {
            answer = "";
            try {
                // Character.toChars returns one or two chars depending on the code point, and the
                // result is appended to the description text. A failure here is ignored so the
                // submit button is still hidden below.
                survey_description.setText(survey_description.getText() + new String(Character.toChars(0x1F642)));
            } catch (Exception ignored) {

            }
            // No submit button for this type; an answer is sent only from the close icon.
            if (survey_submit_button != null) survey_submit_button.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Clears every button but the one at index skip. For example, clicking the button tagged 2 out
     * of 5 clears indices 0, 1, 3 and 4.
     */
    private void deselectSurveyButtonsFrom(List<SurveyButton> buttonList, int skip) {
        for (int i = 0; i < buttonList.size(); i++) {
            if (i == skip) continue;
            SurveyButton button = buttonList.get(i);
            button.setSelectedSurveyAnswer(false);
        }
    }

    private void postAnswers() {
        if (survey == null) return;
        if (questionId == -1) return;
        if (answer == null) return;
        // initLoader reuses a loader already registered under the same ID instead of making a new
        // one, which is why onLoadFinished destroys it after each reply.
        LoaderManager.getInstance(this).initLoader(SURVEY_ANSWER_LOADER_ID, null, mSurveyAnswersLoaderCallbacks);
    }

    private final LoaderManager.LoaderCallbacks<JSONObject> mSurveyAnswersLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            // questionId and answer are read here, when the loader is created, so changes made
            // after postAnswers do not reach this request.
            JSONObject params = SurveyUtil.getAnswerSurveyParams(questionId, answer);
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), SurveyUtil.getAnswerSurveyUrl(survey.hash), params);
            Log.d("SurveyAnswers", "params:" + params);
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            Log.d("SurveyAnswers", "data:" + data);
            try {

                // Each key is read in its own try, so a wrongly typed finish still lets error and
                // the questions be read.
                if (data.has("finish")) {
                    try {
                        survey.finish = data.getBoolean("finish");
                    } catch (Exception ignored) {

                    }
                }

                if (data.has("error")) {
                    try {
                        survey.error = data.getString("error");
                    } catch (Exception ignored) {

                    }
                }
                List<SurveyQuestion> questions = SurveyUtil.parseQuestions(data);

                // The dialog closes on an error, an empty question list or finish being true.
                // Otherwise the new questions replace the old ones and the list is rebuilt.
                if (survey.error != null  || questions.size() <= 0 || survey.finish ) {
                    dismiss();
                } else {
                    survey.questions = questions;
                    if (questions_layout != null) {
                        // The rebuild is posted to the layout's message queue instead of running
                        // inside the loader callback.
                        questions_layout.post(() -> setupQuestionsLayout());
                    }
                }
            } catch (Exception e) {
                // A null reply throws inside this try and is only printed, which leaves the dialog
                // open with its current questions.
                e.printStackTrace();
            }
            // Destroying the loader lets the next postAnswers create a new request with the
            // current answer, instead of getting this cached reply.
            LoaderManager.getInstance(SurveyFragmentDialog.this).destroyLoader(SURVEY_ANSWER_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            // Adds the dialog with a plain transaction, so an exception thrown by commit (for
            // example, after the activity's state is saved) is only printed and the dialog is not
            // shown.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
