/*
 * Stand-in for MPAndroidChart (not served by any registry here): plain views that keep the data they
 * are given and draw it simply, with only the members that DashboardActivity calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** Bars from the first data set, at their x positions, with the x axis labels under them. */
public class BarChart extends Chart<BarData> {
    private final ComponentBase axisRight = new ComponentBase();
    private final XAxis xAxis = new XAxis();

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentBase getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getData() == null || getData().getDataSetCount() == 0 || getData().getYMax() <= 0) {
            return;
        }
        BarDataSet set = getData().getDataSetByIndex(0);
        int count = set.getValues().size();
        float textSize = getResources().getDisplayMetrics().scaledDensity * 10;
        float slot = (float) getWidth() / count;
        float chartHeight = getHeight() - textSize * 2;
        paint.setTextSize(textSize);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            BarEntry e = set.getValues().get(i);
            float left = e.getX() * slot + slot * 0.15f;
            float top = chartHeight * (1 - e.getY() / getData().getYMax());
            paint.setColor(set.getColor(i));
            canvas.drawRect(left, top, left + slot * 0.7f, chartHeight, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(xAxis.getFormattedValue(e.getX()), left + slot * 0.35f, getHeight() - textSize / 2, paint);
        }
    }
}
