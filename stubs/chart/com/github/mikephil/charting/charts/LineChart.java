/*
 * Stand-in for the MPAndroidChart library's LineChart (not on Maven Central), a plain renderer:
 * it keeps the settings and data it is given, and onDraw draws the line through the entries'
 * values in the data set's colour, with the description.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import java.util.List;

/**
 * Extends View directly and only stores the axis, legend, touch, highlight and border settings;
 * unlike the library's chart, it draws no axes, legend, grid lines or value labels and handles no
 * touches.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description = "";
    private float descriptionX = Float.NaN;
    private float descriptionY = Float.NaN;
    private int descriptionColor;
    private float descriptionTextSize = 12f;
    private boolean highlightEnabled, touchEnabled, dragEnabled, scaleEnabled, pinchZoom;
    private boolean drawGridBackground;
    private int gridBackgroundColor, borderColor;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public void setDescriptionPosition(float x, float y) {
        descriptionX = x;
        descriptionY = y;
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    public void setDescriptionTextSize(float size) {
        descriptionTextSize = size;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setBorderColor(int color) {
        borderColor = color;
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

    public Legend getLegend() {
        return legend;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    /** Draws at once: the stand-in does not animate. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawGridBackground)
            canvas.drawColor(gridBackgroundColor);
        if (data != null && data.getDataSet() != null) {
            List<Entry> entries = data.getDataSet().getYVals();
            float max = 1f;
            for (Entry e : entries)
                max = Math.max(max, e.getVal());
            float step = getWidth() / (float) Math.max(1, entries.size() - 1);
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = entries.get(i).getXIndex() * step;
                float y = getHeight() * (1f - entries.get(i).getVal() / max);
                if (i == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(data.getDataSet().getColor());
            paint.setStrokeWidth(data.getDataSet().getLineWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(descriptionColor);
        paint.setTextSize(descriptionTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        // With no position set, the description is right-aligned at the top right, its baseline at
        // the text size, whereas the library places it at the bottom right.
        canvas.drawText(description, Float.isNaN(descriptionX) ? getWidth() : descriptionX,
                Float.isNaN(descriptionY) ? descriptionTextSize : descriptionY, paint);
    }
}
