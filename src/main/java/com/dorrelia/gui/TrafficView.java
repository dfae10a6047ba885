/*
 * Builds the traffic screen: a line chart of bytes received and sent per day over a 35-day window,
 * totals for that window, a list of apps with their byte counts, and a toast with a pie shown when
 * a point is tapped. setupViews must run before refreshChart, because it creates the index maps,
 * toast, row list and adapter that refreshChart fills. TrafficChartClickListener reads the index
 * maps and toast views, TrafficChartOffset sets the line fill, and TrafficViewBinder binds each
 * row.
 */
package com.dorrelia.gui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.model.ConnectionHistory;
import android.text.format.Formatter;
import com.dorrelia.gui.widgets.charting.animation.Easing;
import com.dorrelia.gui.widgets.charting.charts.LineChart;
import com.dorrelia.gui.widgets.charting.charts.PieChart;
import com.dorrelia.gui.widgets.charting.components.XAxis;
import com.dorrelia.gui.widgets.charting.components.YAxis;
import com.dorrelia.gui.widgets.charting.data.Entry;
import com.dorrelia.gui.widgets.charting.data.LineData;
import com.dorrelia.gui.widgets.charting.data.LineDataSet;
import com.dorrelia.gui.widgets.charting.data.PieData;
import com.dorrelia.gui.widgets.charting.data.PieDataSet;
import com.dorrelia.gui.widgets.charting.formatter.PercentFormatter;
import com.dorrelia.xnmvpntrial.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TrafficView {
    /**
     * Row views filled by SimpleAdapter, paired position by position with mapKeys; the static
     * block below sets them.
     */
    private static final int[] viewIds;
    /**
     * Every key is "app_vpn", so each of the five row views receives the same AppTraffic, and
     * TrafficViewBinder tells the views apart by view type and id.
     */
    private static final String[] mapKeys = new String[]{"app_vpn", "app_vpn", "app_vpn", "app_vpn", "app_vpn", "app_vpn", "app_vpn"};

    LineChart lineChart;
    private TextView totalRecvLabel;
    private TextView totalSentLabel;
    /**
     * Toast views are package-private because TrafficChartClickListener fills and positions them.
     */
    TextView toastDate;
    TextView toastRecv;
    TextView toastSent;
    ImageView toastArrow;
    PieChart toastChart;
    Toast toast;
    /**
     * Keyed by x index. dateByIndex holds every point of the last refreshChart, while recvByIndex
     * and sentByIndex hold only days with history.
     */
    HashMap dateByIndex;
    HashMap recvByIndex;
    HashMap sentByIndex;
    private TextView totalRecv;
    private TextView totalSent;
    private ListView appList;
    /**
     * Maps from key "app_vpn" to AppTraffic, one per uid. The adapter holds this list, so it is
     * changed in place rather than replaced.
     */
    private List appRows;
    private SimpleAdapter adapter;
    private TrafficViewBinder binder;
    MainActivity activity;
    private VpnConfigStore apiManager;
    private FirewallManager firewallManager;

    static {
        int[] ids = new int[5];
        ids[0] = R.id.traffic_app_icon;
        ids[1] = R.id.traffic_app_name;
        ids[2] = R.id.traffic_value_recv;
        ids[3] = R.id.traffic_value_sent;
        ids[4] = R.id.traffic_value_chart;
        viewIds = ids;
    }

    public TrafficView(MainActivity activity) {
        this.activity = activity;
        this.apiManager = activity.getVpnManager();
        this.firewallManager = activity.getProfileStore();
    }

    /**
     * Resolves a uid string to a label and icon. A non-numeric uid makes Integer.valueOf throw
     * NumberFormatException, which refreshChart catches, so that row is dropped.
     */
    private AppTraffic loadAppInfo(String uid) {
        PackageManager pm = this.activity.getPackageManager();
        AppTraffic appTraffic = new AppTraffic(this);
        appTraffic.uid = uid;
        int uidNumber = Integer.valueOf(uid);
        if (uidNumber == 0) {
            appTraffic.packageName = "System";
            appTraffic.label = "Ping";
            appTraffic.icon = pm.getDefaultActivityIcon();
        } else {
            appTraffic.packageName = pm.getNameForUid(uidNumber);
            // No package name: the label comes from SystemUidNames if it knows the uid, otherwise
            // it takes a form like "-- (UID=1234)". packageName stays null.
            if (appTraffic.packageName == null) {
                if (SystemUidNames.uidNames.get(uidNumber) != null) {
                    appTraffic.label = (String) SystemUidNames.uidNames.get(uidNumber);
                } else {
                    appTraffic.label = "-- (UID=" + uidNumber + ")";
                }
            } else {
                String[] pkgs = pm.getPackagesForUid(uidNumber);
                // Known name but no package list: the name doubles as the label.
                if (pkgs == null || pkgs.length <= 0) {
                    appTraffic.label = appTraffic.packageName;
                } else {
                    // For a shared uid every package is tried in order, so the label and icon end
                    // up from the last one that resolves. A later failed lookup resets only the
                    // label, to packageName.
                    int count = pkgs.length;

                    for(int idx = 0; idx < count; ++idx) {
                        String pkg = pkgs[idx];

                        try {
                            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                            appTraffic.label = pi.applicationInfo.loadLabel(pm).toString();
                            appTraffic.icon = pi.applicationInfo.loadIcon(pm);
                        } catch (PackageManager.NameNotFoundException e) {
                            appTraffic.label = appTraffic.packageName;
                        }
                    }
                }
            }
        }

        // Any path that left no icon gets the default activity icon.
        if (appTraffic.icon == null) {
            appTraffic.icon = pm.getDefaultActivityIcon();
        }

        return appTraffic;
    }

    /**
     * Both lines get the same styling and differ only in label and colour; the fill formatter is a
     * TrafficChartOffset.
     */
    private LineDataSet createDataSet(List values, String label, int color) {
        LineDataSet dataSet = new LineDataSet(values, label);
        dataSet.D();
        dataSet.a();
        dataSet.N();
        dataSet.h();
        dataSet.L();
        dataSet.c();
        dataSet.setColor(color);
        dataSet.setCircleColorHole(Color.parseColor("#dfe6eb"));
        dataSet.setCircleColor(color);
        dataSet.setFillColor(color);
        dataSet.K();
        dataSet.P();
        dataSet.setFillFormatter(new TrafficChartOffset(this));
        return dataSet;
    }

    public final void updateLabels() {
        this.totalRecvLabel.setText(this.activity.getLocalizedString(R.string.traffic_received));
        this.totalSentLabel.setText(this.activity.getLocalizedString(R.string.traffic_sent));
    }

    /**
     * Shows a two-slice pie: index 0 is received and index 1 is sent, labelled RECV and SENT, with
     * values passed through PercentFormatter. The data is replaced on each call, so the toast's
     * chart is redrawn for each tap, and each list row uses this method for its own pie.
     */
    public final void updateToastChart(PieChart chart, long valRecv, long valSent) {
        chart.z();
        chart.setDescription("");
        chart.W();
        chart.P();
        chart.g();
        chart.e();
        chart.u();
        chart.x();
        chart.s();
        chart.v();
        chart.j();
        chart.setRotationAngle(0.0F);
        chart.G();
        chart.J();
        chart.getLegend().setEnabled(false);
        ArrayList xVals = new ArrayList();
        xVals.add(new Entry(valRecv, 0));
        xVals.add(new Entry(valSent, 1));
        ArrayList xValsName = new ArrayList();
        xValsName.add("RECV");
        xValsName.add("SENT");
        PieDataSet dataSet = new PieDataSet(xVals, "traffic values");
        dataSet.a();
        dataSet.c();
        ArrayList colors = new ArrayList();
        colors.add(Color.parseColor("#bc76ec"));
        colors.add(Color.parseColor("#5da8f0"));
        dataSet.setColors(colors);
        PieData pData = new PieData(xValsName, dataSet);
        pData.setValueFormatter(new PercentFormatter());
        pData.setValueTextSize(11.0F);
        pData.l();
        pData.setValueTypeface(this.activity.getTypeface());
        chart.setData(pData);
        chart.L();
        chart.invalidate();
        chart.animateY(Easing.EasingOption.EaseInOutQuad);
    }

    /**
     * Must run before refreshChart, because it creates the index maps, the toast views, the row
     * list and the adapter that refreshChart uses.
     */
    public void setupViews() {
        this.appList = this.activity.findViewById(R.id.listApps);
        this.totalRecvLabel = this.activity.findViewById(R.id.traffic_total_recv_label);
        this.totalSentLabel = this.activity.findViewById(R.id.traffic_total_sent_label);
        this.totalRecvLabel.setTypeface(this.activity.getTypeface());
        this.totalSentLabel.setTypeface(this.activity.getTypeface());
        this.lineChart = this.activity.findViewById(R.id.chart1);
        this.lineChart.n();
        this.lineChart.setBackgroundColor(Color.TRANSPARENT);
        this.lineChart.setDescription("");
        this.lineChart.ac();
        this.lineChart.q();
        this.lineChart.s();
        this.lineChart.B();
        this.lineChart.w();
        // Tapping a point fills and shows the toast built below.
        this.lineChart.setOnChartValueSelectedListener(new TrafficChartClickListener(this));
        XAxis xAxis = this.lineChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setTextColor(Color.parseColor("#6d7885"));
        xAxis.setLabelsToSkip(0);
        xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
        xAxis.y();
        xAxis.setGridColor(Color.parseColor("#dfe6eb"));
        xAxis.n();
        YAxis leftAxis = this.lineChart.getAxisLeft();
        leftAxis.setTypeface(this.activity.getTypeface());
        leftAxis.w();
        leftAxis.B();
        leftAxis.setTextColor(Color.BLUE);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.j();
        leftAxis.a();
        leftAxis.setAxisLineColor(Color.RED);
        leftAxis.F();
        this.lineChart.getAxisRight().setEnabled(false);
        // Created empty here, then cleared and refilled by each refreshChart.
        this.dateByIndex = new HashMap();
        this.recvByIndex = new HashMap();
        this.sentByIndex = new HashMap();
        LayoutInflater inflater = this.activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_traffic, (ViewGroup)this.activity.findViewById(R.id.toast_layout_root));
        this.toastDate = layout.findViewById(R.id.traffic_date);
        this.toastRecv = layout.findViewById(R.id.traffic_recv);
        this.toastSent = layout.findViewById(R.id.traffic_sent);
        this.toastArrow = layout.findViewById(R.id.traffic_arrow);
        this.toastChart = layout.findViewById(R.id.toast_traffic_chart);
        this.toast = new Toast(this.activity.getApplicationContext());
        // Initial placement only; TrafficChartClickListener sets TOP | LEFT gravity with the
        // point's offsets before each show.
        this.toast.setGravity(Gravity.CENTER_VERTICAL, 0, -50);
        this.toast.setDuration(Toast.LENGTH_SHORT);
        this.toast.setView(layout);
        this.totalRecv = this.activity.findViewById(R.id.traffic_total_recv);
        this.totalSent = this.activity.findViewById(R.id.traffic_total_sent);
        // The same list is reused across calls, and a new adapter wraps it each time. refreshChart
        // clears and refills it.
        if (this.appRows == null) {
            this.appRows = new ArrayList();
        }

        this.binder = new TrafficViewBinder(this);
        // The binder is attached before the adapter is set on the list, so the first rows already
        // go through it.
        this.adapter = new SimpleAdapter(this.activity, this.appRows, R.layout.traffichistory_item, mapKeys, viewIds);
        this.adapter.setViewBinder(this.binder);
        this.appList.setAdapter(this.adapter);
        this.appList.setOnTouchListener(this.activity.getTouchHandler());
    }

    /**
     * One point per day, from 30 days ago up to but not including 5 days ahead. That gives 35
     * points, indices 0..34. The app rows are rebuilt first from the stored connections.
     */
    public void refreshChart() {
        // Keyed by uid string; the rows follow this map's iteration order.
        LinkedHashMap connections = this.apiManager.getAppConnections();
        this.appRows.clear();
        if (!connections.isEmpty()) {
            Iterator uidIterator = connections.keySet().iterator();

            while(uidIterator.hasNext()) {
                String appUid = (String)uidIterator.next();

                // A uid that fails to resolve, such as a non-numeric one, is skipped and gets no
                // row.
                try {
                    Map item = new HashMap();
                    item.put("app_vpn", this.loadAppInfo(appUid));
                    this.appRows.add(item);
                } catch (Exception ignored) {
                }
            }
        }

        // The window starts 30 days before now, at the current time of day; plusDate is 35 days
        // later, which is 5 days after now.
        Calendar subDate = Calendar.getInstance();
        subDate.add(Calendar.DAY_OF_MONTH, -30);
        Date subTime = new Date(subDate.getTimeInMillis());
        Calendar plusDate = (Calendar) subDate.clone();
        plusDate.add(Calendar.DAY_OF_MONTH, 35);
        Date plusTime = new Date(plusDate.getTimeInMillis());
        Calendar itDate = Calendar.getInstance();
        itDate.setTime(subTime);
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(plusTime);
        ArrayList xVals = new ArrayList();
        List yValsRecv = new ArrayList();
        List yValsSent = new ArrayList();
        long totalRecv = 0L;
        long totalSent = 0L;
        int i = 0;
        HashMap connHistory = this.apiManager.getConnectionHistory();
        // Cleared so that indices from an earlier refresh do not outlive it; the maps stay the
        // same objects the click listener reads.
        this.dateByIndex.clear();
        this.recvByIndex.clear();
        this.sentByIndex.clear();

        while(true) {
            // The exit happens at i = 35, because subTime plus 35 days equals endDate and so is
            // not before it.
            if (!itDate.before(endDate)) {
                LineDataSet recvSet = this.createDataSet(yValsRecv, "Recv DataSet", Color.parseColor("#c57af9"));
                LineDataSet sentSet = this.createDataSet(yValsSent, "Sent DataSet", Color.parseColor("#63adf5"));
                LineData data = new LineData(xVals);
                data.addDataSet(recvSet);
                data.addDataSet(sentSet);
                data.setValueTypeface(this.activity.getTypeface());
                data.setValueTextSize(9.0F);
                data.m();
                this.lineChart.setData(data);
                this.lineChart.getLegend().setEnabled(false);
                this.lineChart.Q();
                this.lineChart.invalidate();
                // Totals cover only the days in the window, not all stored history.
                this.totalRecv.setText(Formatter.formatFileSize(this.activity, totalRecv));
                this.totalSent.setText(Formatter.formatFileSize(this.activity, totalSent));
                // The row binder reads the counters again on every bind, so this shows the rebuilt
                // rows with their current byte values.
                this.adapter.notifyDataSetChanged();
                return;
            }

            // Two formats of the same day: the month-day string labels the axis and the tap toast,
            // and the formatDate string is the key into connHistory.
            String itDateReq = ConnectionHistory.formatMonthDay(itDate);
            xVals.add(itDateReq);
            this.dateByIndex.put(i, itDateReq);
            itDateReq = ConnectionHistory.formatDate(itDate);
            ConnectionHistory ch = (ConnectionHistory)connHistory.get(itDateReq);
            long valRecv = 0L;
            long valSent = 0L;
            // Days without history plot as zero, but they leave no entry in the byte maps and add
            // nothing to the totals.
            if (ch != null) {
                valRecv = ch.receivedBytes;
                valSent = ch.sentBytes;
                this.recvByIndex.put(i, ch.receivedBytes);
                this.sentByIndex.put(i, ch.sentBytes);
                totalRecv += ch.receivedBytes;
                totalSent += ch.sentBytes;
            }

            yValsRecv.add(new Entry(valRecv, i));
            yValsSent.add(new Entry(valSent, i));
            ++i;
            // Each date is recomputed from subTime plus i days, not incremented from the previous
            // one. Example: i = 34 gives now + 4 days, which is still before endDate.
            itDate.setTime(subTime);
            itDate.add(Calendar.DAY_OF_MONTH, i);
        }
    }
}
