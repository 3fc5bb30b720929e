// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart: a view that draws
// each data set of its LineData as a line, with the entries' icons on their points, scaled to fill
// the view less its padding and extra offsets. Axes, legend and description are not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * The library's LineChart extends BarLineChartBase and Chart, which is a ViewGroup; this stub
 * extends a plain View.
 */
public class LineChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    // Extra offsets in dp.
    private float extraLeft, extraTop, extraRight, extraBottom;
    /**
     * These touch flags are only stored. This stub handles no touch, so drag, scale, highlight and
     * fling settings do nothing, unlike the library's gestures.
     */
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground;
    private boolean highlightPerDragEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    /**
     * The library clamps the coefficient to between 0 and 0.999; this stub stores it as given.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = coef;
    }

    public void setExtraLeftOffset(float dp) {
        extraLeft = dp;
    }

    public void setExtraTopOffset(float dp) {
        extraTop = dp;
    }

    public void setExtraRightOffset(float dp) {
        extraRight = dp;
    }

    public void setExtraBottomOffset(float dp) {
        extraBottom = dp;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data the library draws its no-data text; this stub draws nothing.
        if (data == null) {
            return;
        }
        // All sets share one range. Unlike the library, this ignores each set's axis dependency
        // and the axis spacing, and it draws no circles or value labels.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + extraLeft * density;
        float top = getPaddingTop() + extraTop * density;
        float width = getWidth() - getPaddingRight() - extraRight * density - left;
        float height = getHeight() - getPaddingBottom() - extraBottom * density - top;

        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            float[][] points = new float[set.getEntries().size()][];
            for (int i = 0; i < points.length; i++) {
                Entry e = set.getEntries().get(i);
                // A single value on an axis sits in the middle of it; larger y values are higher.
                float px = left + (maxX > minX ? (e.getX() - minX) / (maxX - minX) : 0.5f) * width;
                float py = top + (maxY > minY ? (maxY - e.getY()) / (maxY - minY) : 0.5f) * height;
                points[i] = new float[]{px, py};
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
            for (int i = 0; i < points.length; i++) {
                Drawable icon = set.getEntries().get(i).getIcon();
                if (icon != null) {
                    int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
                    int x = (int) points[i][0] - w / 2, y = (int) points[i][1] - h / 2;
                    icon.setBounds(x, y, x + w, y + h);
                    icon.draw(canvas);
                }
            }
        }
    }
}
