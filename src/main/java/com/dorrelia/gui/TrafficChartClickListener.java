/*
 * Responds to a tapped point on the traffic line chart. It fills the toast with that day's date,
 * its received and sent sizes and a pie, then shows the toast over the point. Values come from
 * TrafficView's index maps, which refreshChart fills; a day with no history has no byte entries
 * and shows as zero.
 */
package com.dorrelia.gui;

import android.graphics.Rect;
import android.text.format.Formatter;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dorrelia.gui.widgets.charting.data.Entry;
import com.dorrelia.gui.widgets.charting.listener.OnChartValueSelectedListener;
import com.dorrelia.xnmvpntrial.R;


final class TrafficChartClickListener implements OnChartValueSelectedListener {
    final TrafficView owner;


    TrafficChartClickListener(TrafficView owner) {
        this.owner = owner;
    }

    @Override
    public final void onValueSelected(Entry entry) {
        int idx = entry.getXIndex();
        String valDate = (String)this.owner.dateByIndex.get(entry.getXIndex());
        Long longRecv = (Long)this.owner.recvByIndex.get(entry.getXIndex());
        Long longSent = (Long)this.owner.sentByIndex.get(entry.getXIndex());
        // Defaults for a day with no history, where the maps hold no entry for this index.
        long lRecv = 0L;
        long lSent = 0L;
        if (longRecv != null) {
            lRecv = longRecv.longValue();
        }

        if (longSent != null) {
            lSent = longSent.longValue();
        }

        this.owner.toastDate.setText(this.owner.activity.getLocalizedString(R.string.toast_traffic_date) + " " + valDate);
        this.owner.toastRecv.setText(this.owner.activity.getLocalizedString(R.string.toast_traffic_recv) + " " + Formatter.formatFileSize(this.owner.activity, lRecv));
        this.owner.toastSent.setText(this.owner.activity.getLocalizedString(R.string.toast_traffic_sent) + " " + Formatter.formatFileSize(this.owner.activity, lSent));
        this.owner.updateToastChart(this.owner.toastChart, lRecv, lSent);
        // The toast is shown only for indices 2 through count - 3. For the two points at each end
        // the text is still updated, but nothing appears.
        int count = this.owner.lineChart.getXValCount();
        // Place the toast above the selected point, keeping its arrow pointing at it near the edges
        if ( count > 2 && idx < count - 2 && idx > 1) {
            Rect graphRect = new Rect();
            this.owner.lineChart.getLocalVisibleRect(graphRect);
            int[] location = new int[2];
            this.owner.lineChart.getLocationOnScreen(location);
            int toastWidth = this.owner.activity.dpToPx(180);
            int toastMargin = this.owner.activity.dpToPx(10);
            int lTop = location[1];
            // Integer division truncates before the multiply. Example with right 700 px, 35 points
            // and a toast width of 180 px: 700 / 35 = 20, and 20 * 10 = 200 for index 10, so lLeft
            // = 200 - 90 = 110.
            int lLeft = graphRect.right / count * idx - toastWidth / 2;
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The toast would start left of the chart, so the arrow margin shrinks by the
            // overflow. With lLeft -70, width 180 and margin 10: -70 + 90 - 5 = 15.
            if (lLeft < 0) {
                margin.setMargins(lLeft + toastWidth / 2 - toastMargin / 2, 0, 0, 0);
            } else if (lLeft + toastWidth > graphRect.right) {
                margin.setMargins(lLeft + toastWidth / 2 + toastWidth - graphRect.right - toastMargin / 2, 0, 0, 0);
            } else {
                // The toast fits fully inside, so the arrow sits at its centre: 90 - 5 + 1 = 86
                // with the sizes above.
                margin.setMargins(toastWidth / 2 - toastMargin / 2 + 1, 0, 0, 0);
            }

            this.owner.toastArrow.setLayoutParams(margin);
            this.owner.toast.setGravity(Gravity.TOP | Gravity.LEFT, lLeft, lTop);
            this.owner.toast.show();
        }
    }
}
