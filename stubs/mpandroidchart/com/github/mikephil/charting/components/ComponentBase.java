/*
 * Stand-in for MPAndroidChart (not served by any registry here): plain views that keep the data they
 * are given and draw it simply, with only the members that DashboardActivity calls.
 */
package com.github.mikephil.charting.components;

/** A part of a chart (description, legend, axis) that can be switched off. */
public class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
