/*
 * Binds one AppTraffic to each view of a traffic list row: the icon, the label, the received and
 * sent sizes, and a received-versus-sent pie drawn with the dashboard screen's updateToastChart.
 * Byte counts come from getAppConnections, looked up by the row's uid at bind time. It returns
 * false only for data that is not an AppTraffic, or for a view that matches none of the three
 * branches, leaving those to SimpleAdapter's own binding.
 */
package com.dorrelia.gui;

import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorrelia.api.model.TrafficCounter;
import com.dorrelia.gui.widgets.charting.charts.PieChart;
import com.dorrelia.xnmvpntrial.R;

public final class TrafficViewBinder implements SimpleAdapter.ViewBinder {
    final TrafficView owner;

    public TrafficViewBinder(TrafficView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean setViewValue(View view, Object data, String textRepresentation) {
        if (data instanceof AppTraffic) {
            AppTraffic traffic = (AppTraffic) data;
            boolean handled = false;
            TextView tv;
            if (view instanceof ImageView) {
                handled = true;
                ((ImageView) view).setImageDrawable(traffic.icon);
            } else if (view instanceof TextView) {
                // Every TextView is reported as handled, so SimpleAdapter never writes the
                // AppTraffic's toString into it. When there is no counter for the uid, or the id
                // is not one of the three checked, the text is left as it was.
                handled = true;
                tv = (TextView) view;
                tv.setTypeface(this.owner.activity.getTypeface());
                if (tv.getId() == R.id.traffic_app_name) {
                    tv.setText(traffic.label);
                    handled = true;
                } else {
                    if (tv.getId() == R.id.traffic_value_recv) {
                        // Received shows receivedBytes and sent shows sentBytes. The pie below
                        // uses the same mapping. Counters are looked up again on each bind, so
                        // notifyDataSetChanged shows current values.
                        TrafficCounter trf = (TrafficCounter) this.owner.activity.getVpnManager().getAppConnections().get(traffic.uid);
                        if (trf != null) {
                            tv.setText(Formatter.formatFileSize(this.owner.activity, trf.receivedBytes));
                            handled = true;
                        }
                    } else {
                        if (tv.getId() == R.id.traffic_value_sent) {
                            TrafficCounter trf = (TrafficCounter) this.owner.activity.getVpnManager().getAppConnections().get(traffic.uid);
                            if (trf != null) {
                                tv.setText(Formatter.formatFileSize(this.owner.activity, trf.sentBytes));
                                handled = true;
                            }
                        }
                    }
                }
            } else if (view instanceof PieChart) {
                // Reported as handled even when no counter exists; in that case the pie keeps its
                // previous data.
                handled = true;
                PieChart chart = (PieChart) view;
                TrafficCounter trf = (TrafficCounter) this.owner.activity.getVpnManager().getAppConnections().get(traffic.uid);
                if (trf != null) {
                    // Received goes to pie index 0 and sent to index 1.
                    this.owner.activity.getDashboardScreen().updateToastChart(chart, trf.receivedBytes, trf.sentBytes);
                    handled = true;
                }
            }

            return handled;
        } else {
            return false;
        }
    }
}
