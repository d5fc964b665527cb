/*
 * Stand-in for MPAndroidChart (not served by any registry here): plain views that keep the data they
 * are given and draw it simply, with only the members that DashboardActivity calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/** A ring of slices, each in its data set's colour, sized by its share of the total. */
public class PieChart extends Chart<PieData> {
    private float holeRadius = 50f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean usePercentValues) {
        // Slices are always drawn by their share of the total.
    }

    public void setDrawEntryLabels(boolean drawEntryLabels) {
        // The rows beside the chart carry the labels.
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getData() == null) {
            return;
        }
        PieDataSet set = getData().getDataSet();
        float total = 0;
        for (PieEntry e : set.getValues()) {
            total += e.getValue();
        }
        float size = Math.min(getWidth(), getHeight());
        RectF box = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        float start = -90;
        for (int i = 0; total > 0 && i < set.getValues().size(); i++) {
            float sweep = 360 * set.getValues().get(i).getValue() / total;
            paint.setColor(set.getColor(i));
            canvas.drawArc(box, start, sweep - set.getSliceSpace(), true, paint);
            start += sweep;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(box.centerX(), box.centerY(), size / 2 * holeRadius / 100, paint);
    }
}
