/* Stand-in for the MPAndroidChart library: the entries of one line and how it is drawn. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Stores the entries and settings as given; setLineWidth keeps the raw width, unlike
 * MPAndroidChart, which clamps it to 0.2–10 and converts it to pixels.
 */
public class LineDataSet {
    private final List<Entry> yVals;
    private final String label;
    private boolean drawCubic;
    private float cubicIntensity;
    private boolean drawCircles = true;
    private float lineWidth = 1f;
    private float circleSize;
    private int highLightColor;
    private int color = Color.CYAN;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public void setDrawCubic(boolean enabled) {
        drawCubic = enabled;
    }

    public void setCubicIntensity(float intensity) {
        cubicIntensity = intensity;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setCircleSize(float size) {
        circleSize = size;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
