/*
 * Stand-in for MPAndroidChart (not served by any registry here): plain views that keep the data they
 * are given and draw it simply, with only the members that DashboardActivity calls.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class XAxis extends ComponentBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private float granularity = 1f;
    private XAxisPosition position = XAxisPosition.TOP;
    private IndexAxisValueFormatter valueFormatter;

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setValueFormatter(IndexAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** The label of the bar at x, or x itself without a formatter. */
    public String getFormattedValue(float x) {
        return valueFormatter == null ? String.valueOf((int) x) : valueFormatter.getFormattedValue(x);
    }
}
