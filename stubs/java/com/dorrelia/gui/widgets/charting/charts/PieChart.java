// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// a pie chart whose slices take their share of the whole, in the data set's colours, labelled
// with their percentage. The no-argument setters lost their argument and carry nothing.
package com.dorrelia.gui.widgets.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.dorrelia.gui.widgets.charting.animation.Easing;
import com.dorrelia.gui.widgets.charting.data.Entry;
import com.dorrelia.gui.widgets.charting.data.PieData;

import java.util.List;

/**
 * Once data is set, it draws each entry as a slice sized by its share of the summed values and
 * scaled by the inherited animation phase, cycling through the data set's colours, with a white
 * label at 0.6 of the radius. The one- and two-letter methods have empty bodies.
 */
public class PieChart extends Chart {
    private PieData data;
    private float rotationAngle = 270;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** The angle, in degrees, at which the first slice starts. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void animateY(Easing.EasingOption easing) {
        animateWith(easing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        List<Entry> entries = data.dataSet.entries;
        List<Integer> colors = data.dataSet.colors;
        float total = 0;
        for (Entry entry : entries) {
            total += entry.value;
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f - sp(2);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = rotationAngle;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sp(data.textSize));
        paint.setTypeface(data.typeface);
        for (int i = 0; total > 0 && i < entries.size(); i++) {
            float sweep = 360 * entries.get(i).value / total * phase;
            paint.setColor(colors.get(i % colors.size()));
            canvas.drawArc(oval, angle, sweep, true, paint);
            float percent = 100 * entries.get(i).value / total;
            double middle = Math.toRadians(angle + sweep / 2);
            paint.setColor(Color.WHITE);
            canvas.drawText(data.formatter != null ? data.formatter.format(percent) : String.valueOf(entries.get(i).value),
                    cx + (float) Math.cos(middle) * radius * 0.6f, cy + (float) Math.sin(middle) * radius * 0.6f, paint);
            angle += sweep;
        }
        drawDecorations(canvas, data.xVals, colors);
    }

    public void z() {
    }

    public void W() {
    }

    public void P() {
    }

    public void g() {
    }

    public void e() {
    }

    public void u() {
    }

    public void x() {
    }

    public void v() {
    }

    public void j() {
    }

    public void G() {
    }

    public void J() {
    }

    public void L() {
    }
}
