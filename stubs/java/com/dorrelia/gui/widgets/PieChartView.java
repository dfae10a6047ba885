// Stand-in for the repackaged data-usage chart library's PieChartView: a pie of slices in
// proportion to their values, starting at the origin angle.
package com.dorrelia.gui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieChartView extends View {
    private final List<long[]> slices = new ArrayList<long[]>();
    private final List<Path> paths = new ArrayList<Path>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float originAngle;

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOriginAngle(float angle) {
        originAngle = angle;
    }

    public void removeAllSlices() {
        slices.clear();
        paths.clear();
    }

    public void addSlice(long value, int color) {
        slices.add(new long[] {value, color});
    }

    /** Turns the slices into the shapes drawn for the view's current size. */
    public void generatePath() {
        paths.clear();
        long total = 0;
        for (long[] slice : slices) {
            total += slice[0];
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        RectF oval = new RectF(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        float angle = originAngle;
        for (long[] slice : slices) {
            float sweep = total > 0 ? 360f * slice[0] / total : 0;
            Path path = new Path();
            path.moveTo(oval.centerX(), oval.centerY());
            path.arcTo(oval, angle, sweep);
            path.close();
            paths.add(path);
            angle += sweep;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        generatePath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            paint.setColor((int) slices.get(i)[1]);
            canvas.drawPath(paths.get(i), paint);
        }
    }
}
