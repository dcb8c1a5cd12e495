/* Stand-in for the MPAndroidChart library: a y axis's settings. */
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
}
