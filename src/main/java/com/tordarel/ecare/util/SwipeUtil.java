package com.tordarel.ecare.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe callback that paints the area a row uncovers while swiped left in the left colour, with
 * the left label centred in it. Rows cannot be moved; subclasses handle onSwiped.
 */
public abstract class SwipeUtil extends ItemTouchHelper.SimpleCallback {

    private final Paint mBackgroundPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mLeftSwipeLabel = "";

    public SwipeUtil(int dragDirs, int swipeDirs, Context context) {
        super(dragDirs, swipeDirs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only a left swipe (negative dX) uncovers the area right of the row.
        if (dX < 0) {
            View item = viewHolder.itemView;
            float left = item.getRight() + dX;
            c.drawRect(left, item.getTop(), item.getRight(), item.getBottom(), mBackgroundPaint);
            float textY = (item.getTop() + item.getBottom()) / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            c.drawText(mLeftSwipeLabel, (left + item.getRight()) / 2f, textY, mTextPaint);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public void setLeftcolorCode(int color) {
        mBackgroundPaint.setColor(color);
    }

    public void setLeftSwipeLable(String label) {
        mLeftSwipeLabel = label;
    }
}
