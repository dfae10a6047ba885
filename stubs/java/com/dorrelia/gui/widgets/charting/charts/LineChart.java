// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// a line chart that draws each data set over the x values with its colours and fill, the axes
// and their labels, and reports the entry at a tapped x index to its selection listener. The
// no-argument setters lost their argument and carry nothing.
package com.dorrelia.gui.widgets.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorrelia.gui.widgets.charting.components.XAxis;
import com.dorrelia.gui.widgets.charting.components.YAxis;
import com.dorrelia.gui.widgets.charting.data.Entry;
import com.dorrelia.gui.widgets.charting.data.LineData;
import com.dorrelia.gui.widgets.charting.data.LineDataSet;
import com.dorrelia.gui.widgets.charting.interfaces.LineDataProvider;
import com.dorrelia.gui.widgets.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends Chart implements LineDataProvider {
    private final XAxis xAxis = new XAxis();
    private final YAxis leftAxis = new YAxis();
    private final YAxis rightAxis = new YAxis();
    private LineData data;
    private OnChartValueSelectedListener listener;
    private float left;
    private float right;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return leftAxis;
    }

    public YAxis getAxisRight() {
        return rightAxis;
    }

    /** The number of x values. */
    public int getXValCount() {
        return data == null ? 0 : data.xVals.size();
    }

    private float xPos(int index) {
        return left + (right - left) * index / Math.max(1, getXValCount() - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || getXValCount() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null && !data.dataSets.isEmpty()) {
            int index = Math.round((event.getX() - left) / (right - left) * Math.max(1, getXValCount() - 1));
            // Only the first data set is searched for the tapped x index, while the library picks
            // the closest entry across all data sets.
            for (Entry entry : data.dataSets.get(0).entries) {
                if (entry.xIndex == Math.max(0, Math.min(getXValCount() - 1, index))) {
                    listener.onValueSelected(entry);
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<String> labels = new ArrayList<String>();
        List<Integer> colors = new ArrayList<Integer>();
        // With no data this stub draws only the description and legend, whereas the library's
        // chart shows its no-data message instead.
        if (data == null || getXValCount() == 0) {
            drawDecorations(canvas, labels, colors);
            return;
        }
        float min = 0;
        float max = 1;
        for (LineDataSet set : data.dataSets) {
            for (Entry entry : set.entries) {
                max = Math.max(max, entry.value);
            }
            if (set.fillFormatter != null) {
                min = Math.min(min, set.fillFormatter.getFillLinePosition(set, this));
            }
        }
        paint.setTextSize(sp(data.textSize));
        float pad = sp(8);
        float labelWidth = paint.measureText(String.valueOf(Math.round(max))) + pad;
        boolean leftOutside = leftAxis.enabled && leftAxis.position == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        boolean rightOutside = rightAxis.enabled && rightAxis.position == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        left = pad + (leftOutside ? labelWidth : 0);
        right = getWidth() - pad - (rightOutside ? labelWidth : 0);
        float top = pad + paint.getTextSize();
        float bottom = getHeight() - pad - (legend.enabled || !description.isEmpty() ? sp(14) : 0);
        float range = max - min;
        if (xAxis.enabled) {
            int step = xAxis.labelsToSkip + 1;
            while (step < getXValCount() && (right - left) * step / Math.max(1, getXValCount() - 1) < paint.measureText(data.xVals.get(0)) + pad) {
                step++;
            }
            paint.setTypeface(xAxis.typeface != null ? xAxis.typeface : data.typeface);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < getXValCount(); i += step) {
                paint.setColor(xAxis.gridColor);
                canvas.drawLine(xPos(i), top, xPos(i), bottom, paint);
                paint.setColor(xAxis.textColor);
                canvas.drawText(data.xVals.get(i), xPos(i), xAxis.position == XAxis.XAxisPosition.TOP_INSIDE ? top + paint.getTextSize() : getHeight(), paint);
            }
        }
        drawYAxis(canvas, leftAxis, left, leftOutside ? Paint.Align.RIGHT : Paint.Align.LEFT, min, range, top, bottom);
        drawYAxis(canvas, rightAxis, right, rightOutside ? Paint.Align.LEFT : Paint.Align.RIGHT, min, range, top, bottom);
        for (LineDataSet set : data.dataSets) {
            Path line = new Path();
            for (Entry entry : set.entries) {
                float y = bottom - (bottom - top) * (entry.value - min) / range;
                if (line.isEmpty()) {
                    line.moveTo(xPos(entry.xIndex), y);
                } else {
                    line.lineTo(xPos(entry.xIndex), y);
                }
            }
            if (set.fillFormatter != null && !set.entries.isEmpty()) {
                Path fill = new Path(line);
                float fillY = bottom - (bottom - top) * (set.fillFormatter.getFillLinePosition(set, this) - min) / range;
                fill.lineTo(xPos(set.entries.get(set.entries.size() - 1).xIndex), fillY);
                fill.lineTo(xPos(set.entries.get(0).xIndex), fillY);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.fillColor);
                paint.setAlpha(64);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(sp(1.5f));
            paint.setColor(set.lineColor);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            for (Entry entry : set.entries) {
                float y = bottom - (bottom - top) * (entry.value - min) / range;
                paint.setColor(set.circleColor);
                canvas.drawCircle(xPos(entry.xIndex), y, sp(3), paint);
                paint.setColor(set.circleHoleColor);
                canvas.drawCircle(xPos(entry.xIndex), y, sp(1.5f), paint);
            }
            labels.add(set.label);
            colors.add(set.lineColor);
        }
        drawDecorations(canvas, labels, colors);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align, float min, float range, float top, float bottom) {
        if (!axis.enabled) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.axisLineColor);
        canvas.drawLine(x, top, x, bottom, paint);
        paint.setColor(axis.textColor);
        paint.setTypeface(axis.typeface != null ? axis.typeface : data.typeface);
        paint.setTextAlign(align);
        float offset = align == Paint.Align.RIGHT ? -sp(4) : sp(4);
        for (int i = 0; i <= 4; i++) {
            canvas.drawText(String.valueOf(Math.round(min + range * i / 4)), x + offset, bottom - (bottom - top) * i / 4 + paint.getTextSize() / 3, paint);
        }
    }

    public void n() {
    }

    public void ac() {
    }

    public void q() {
    }

    public void B() {
    }

    public void w() {
    }

    public void Q() {
    }
}
