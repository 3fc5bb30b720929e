// Stand-in for VerticalStepperForm's ernestoyaquello.com.verticalstepperform.VerticalStepperFormView:
// lists its steps one under another, each with a mark ("✓" when completed, else its number), its
// icon, title and subtitle. Completed and in-progress steps take the first color, in-progress titles
// are bold, uncompleted steps take the second color.
package ernestoyaquello.com.verticalstepperform;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ernestoyaquello.com.verticalstepperform.listener.StepperFormListener;

public class VerticalStepperFormView extends LinearLayout {

    private final List<Step<?>> steps = new ArrayList<>();
    private int markedColor = Color.BLACK;
    private int unmarkedColor = Color.GRAY;

    public VerticalStepperFormView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public VerticalStepperFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Color resources: the first for completed and in-progress steps, the second for the rest. */
    public void setColors(int markedColorRes, int unmarkedColorRes) {
        markedColor = ContextCompat.getColor(getContext(), markedColorRes);
        unmarkedColor = ContextCompat.getColor(getContext(), unmarkedColorRes);
    }

    /** The form has no buttons, so the listener is never told of completion or cancelling. */
    public VerticalStepperFormView setup(StepperFormListener listener, List<Step<?>> steps) {
        this.steps.clear();
        this.steps.addAll(steps);
        return this;
    }

    /**
     * Each call rebuilds every row from the steps' states at that moment. No step content is
     * created or opened, so createStepContentLayout, onStepOpened and isStepDataValid are never
     * called here, unlike the real form, which shows the open step's content with a next button.
     */
    public void init() {
        removeAllViews();
        Context context = getContext();
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < steps.size(); i++) {
            Step<?> step = steps.get(i);
            boolean completed = step.state == Step.State.COMPLETED;
            int color = step.state == Step.State.UNCOMPLETED ? unmarkedColor : markedColor;

            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, pad, 0, pad);

            TextView mark = new TextView(context);
            mark.setText(completed ? "\u2713" : String.valueOf(i + 1));
            mark.setTextColor(color);
            mark.setPadding(0, 0, pad, 0);
            row.addView(mark);

            if (step.getStepIcon() != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(step.getStepIcon());
                icon.setPadding(0, 0, pad, 0);
                row.addView(icon);
            }

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            TextView title = new TextView(context);
            title.setText(step.getTitle());
            title.setTextColor(color);
            if (step.state == Step.State.IN_PROGRESS) {
                title.setTypeface(Typeface.DEFAULT_BOLD);
            }
            texts.addView(title);
            if (step.getSubtitle() != null && !step.getSubtitle().isEmpty()) {
                TextView subtitle = new TextView(context);
                subtitle.setText(step.getSubtitle());
                texts.addView(subtitle);
            }
            if (step.errorMessage != null) {
                TextView error = new TextView(context);
                error.setText(step.errorMessage);
                error.setTextColor(Color.RED);
                texts.addView(error);
            }
            row.addView(texts);
            addView(row);
        }
    }
}
