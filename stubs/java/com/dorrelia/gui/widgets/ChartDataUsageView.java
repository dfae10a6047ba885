// Stand-in for the repackaged data-usage chart library's ChartDataUsageView: a time axis over
// the visible range with the inspected range shaded; dragging either edge of the inspected range
// moves it and tells the listener. It also shows the device's traffic since boot.
package com.dorrelia.gui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.TrafficStats;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ChartDataUsageView extends View {
    public interface DataUsageChartListener {
        void onInspectRangeChanged();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DataUsageChartListener listener;
    private String usage = "";
    private long visibleStart;
    private long visibleEnd;
    private long inspectStart;
    private long inspectEnd;
    private boolean draggingStart;

    public ChartDataUsageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(DataUsageChartListener listener) {
        this.listener = listener;
    }

    /** Reads the device's bytes received and sent since boot. */
    public void bindNetworkStats(Context context) {
        usage = Formatter.formatFileSize(context, Math.max(0, TrafficStats.getTotalRxBytes()))
                + " / " + Formatter.formatFileSize(context, Math.max(0, TrafficStats.getTotalTxBytes()));
        invalidate();
    }

    /** Shows this range and inspects all of it. */
    public void setVisibleRange(long start, long end) {
        visibleStart = inspectStart = start;
        visibleEnd = inspectEnd = end;
        invalidate();
    }

    public long getInspectStart() {
        return inspectStart;
    }

    public long getInspectEnd() {
        return inspectEnd;
    }

    private float xOf(long time) {
        return getWidth() * (float) (time - visibleStart) / Math.max(1, visibleEnd - visibleStart);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long time = visibleStart + (long) (event.getX() / Math.max(1, getWidth()) * (visibleEnd - visibleStart));
        time = Math.max(visibleStart, Math.min(visibleEnd, time));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            draggingStart = Math.abs(time - inspectStart) < Math.abs(time - inspectEnd);
        }
        if (draggingStart) {
            inspectStart = Math.min(time, inspectEnd);
        } else {
            inspectEnd = Math.max(time, inspectStart);
        }
        invalidate();
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            listener.onInspectRangeChanged();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        paint.setColor(Color.rgb(216, 141, 58));
        paint.setAlpha(80);
        canvas.drawRect(xOf(inspectStart), 0, xOf(inspectEnd), h, paint);
        paint.setColor(Color.GRAY);
        paint.setTextSize(h / 8);
        for (long tick = visibleStart; tick <= visibleEnd; tick += DateUtils.WEEK_IN_MILLIS) {
            canvas.drawLine(xOf(tick), h * 0.8f, xOf(tick), h, paint);
        }
        canvas.drawText(DataUsageUtils.formatDateRange(getContext(), visibleStart, visibleStart), 0, h * 0.75f, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(DataUsageUtils.formatDateRange(getContext(), visibleEnd, visibleEnd), getWidth(), h * 0.75f, paint);
        canvas.drawText(usage, getWidth(), h / 8, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.rgb(216, 141, 58));
        paint.setStrokeWidth(3);
        canvas.drawLine(xOf(inspectStart), 0, xOf(inspectStart), h, paint);
        canvas.drawLine(xOf(inspectEnd), 0, xOf(inspectEnd), h, paint);
    }
}
