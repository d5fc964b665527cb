/*
 * Stand-in for MPAndroidChart (not served by any registry here): plain views that keep the data they
 * are given and draw it simply, with only the members that DashboardActivity calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;

/** A view that draws the data it was last given. */
public abstract class Chart<T> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private T data;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Nothing is ever selected in these charts, so there is no highlight to set or undo. */
    public void highlightValues(Object[] highlights) {
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }
}
