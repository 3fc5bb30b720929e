package com.tordarel.ecare.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.VaultMilestone;

import java.util.Arrays;

/**
 * Display-only arc gauge of the vault card. Angles are in degrees clockwise from 9 o'clock, so
 * start -2 with sweep 182 is the upper half circle, centred horizontally with radius
 * min(width / 2, height). The progress part is drawn in red over a grey track, and each
 * milestone above 0 gets a dot at milestone / maxQuota of the sweep (white once reached).
 */
public class SeekArc extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private final float mStroke;

    private int mMax = 100;
    private int mProgress;
    private int mStartAngle;
    private int mSweepAngle = 360;
    private float[] mMilestoneFractions = new float[0];

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStroke = 8 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(mStroke);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.lava_light_gray));
        mProgressPaint.set(mTrackPaint);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.lava_red));
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setStartAngle(int startAngle) {
        mStartAngle = startAngle;
        invalidate();
    }

    public void setSweepAngle(int sweepAngle) {
        mSweepAngle = sweepAngle;
        invalidate();
    }

    /**
     * The arc takes no touch input in either case, so there is nothing to switch.
     */
    public void setTouchInSide(boolean touchInside) {
    }

    /**
     * milestones may be null (none drawn). maxQuota is the vault size the milestone values are
     * measured against; when it is not a positive number no milestone is drawn.
     */
    public void setProgress(int progress, VaultMilestone milestones, String maxQuota) {
        mMilestoneFractions = new float[0];
        double max = 0;
        try {
            max = Double.parseDouble(maxQuota);
        } catch (Exception ignored) {
        }
        if (milestones != null && max > 0) {
            int[] values = {milestones.getMilestone1(), milestones.getMilestone2(), milestones.getMilestone3(),
                    milestones.getMilestone4(), milestones.getMilestone5(), milestones.getMilestone6(),
                    milestones.getMilestone7(), milestones.getMilestone8(), milestones.getMilestone9(),
                    milestones.getMilestone10(), milestones.getMilestone11(), milestones.getMilestone12(),
                    milestones.getMilestone13(), milestones.getMilestone14(), milestones.getMilestone15()};
            float[] fractions = new float[values.length];
            int count = 0;
            for (int value : values) {
                if (value > 0) fractions[count++] = (float) Math.min(1, value / max);
            }
            mMilestoneFractions = Arrays.copyOf(fractions, count);
        }
        onProgressRefresh(progress, false);
    }

    /**
     * Sets the shown progress, clamped to 0..max, and redraws; used by the fill animation.
     */
    public void onProgressRefresh(Integer value, boolean fromUser) {
        mProgress = Math.max(0, Math.min(mMax, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth() / 2f, getHeight()) - mStroke;
        if (radius <= 0) return;
        float cx = getWidth() / 2f;
        float cy = radius + mStroke;
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float start = 180 + mStartAngle;
        float progressFraction = mMax > 0 ? (float) mProgress / mMax : 0;
        canvas.drawArc(mArcRect, start, mSweepAngle, false, mTrackPaint);
        canvas.drawArc(mArcRect, start, mSweepAngle * progressFraction, false, mProgressPaint);
        for (float fraction : mMilestoneFractions) {
            double angle = Math.toRadians(start + mSweepAngle * fraction);
            mDotPaint.setColor(fraction <= progressFraction ? 0xFFFFFFFF : mProgressPaint.getColor());
            canvas.drawCircle(cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle), mStroke / 3, mDotPaint);
        }
    }
}
