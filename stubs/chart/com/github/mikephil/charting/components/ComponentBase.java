/*
 * Stand-in for the MPAndroidChart library (not on Maven Central): only what SpectrumFragment calls.
 * Keeps the settings it is given; LineChart draws the data line and the description.
 */
package com.github.mikephil.charting.components;

public class ComponentBase {
    protected float textSize = 10f;
    protected int textColor;
    protected boolean enabled = true;

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
