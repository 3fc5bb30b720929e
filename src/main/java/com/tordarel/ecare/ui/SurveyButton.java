/*
 * A centred text view used as a survey answer button. It keeps its own selected flag, restyles
 * itself when that flag changes, and measures itself square unless its text is "10".
 */
package com.tordarel.ecare.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.tordarel.ecare.R;

public class SurveyButton extends AppCompatTextView {
    /**
     * Changed only through setSelectedSurveyAnswer, which also restyles the view.
     */
    private boolean selectedSurveyAnswer = false;
    private final Context context;

    public SurveyButton(Context context) {
        super(context);
        this.context = context;
        this.setGravity(Gravity.CENTER);
    }

    public SurveyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setGravity(Gravity.CENTER);
    }

    public SurveyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.setGravity(Gravity.CENTER);
    }

    public boolean isSelectedSurveyAnswer() {
        return selectedSurveyAnswer;
    }

    /**
     * Selected shows the blue filled drawable with white text; unselected shows the transparent
     * black-bordered drawable with black text.
     */
    public void setSelectedSurveyAnswer(boolean isSelected) {
        this.selectedSurveyAnswer = isSelected;
        this.setBackground(context.getResources().getDrawable(
                isSelected ?
                        R.drawable.xml_rectangle_blue : R.drawable.xml_transparent_background_black_border_rectangle));
        this.setTextColor(isSelected ?
                Color.WHITE : Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to equal the width, so with an exact width spec of 120 px the view
        // measures 120 by 120. Text "10" instead gets the normal measure from the superclass.
        if (getText() == null || !getText().equals("10")) {
            int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            setMeasuredDimension(width, width);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
