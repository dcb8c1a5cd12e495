/* Stand-in for the MPAndroidChart library: the x axis settings. */
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
    public enum XAxisPosition { BOTTOM }

    private boolean drawAxisLine = true;
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setDrawAxisLine(boolean draw) {
        drawAxisLine = draw;
    }

    public void setPosition(XAxisPosition pos) {
        position = pos;
    }
}
