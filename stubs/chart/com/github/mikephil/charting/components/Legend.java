/* Stand-in for the MPAndroidChart library: the legend's settings. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
