/*
 * Checks the DASHBOARD screen against traffic history written to VpnConfigStore before the screen
 * opens. open() clears the store singleton so the screen reads the history back from preferences,
 * then starts the app behind the licence check and switches to the dashboard. The first test
 * stores two days of traffic for an installed app and for uid 1000. It then checks the totals, the
 * per-app rows, the 35-point line chart, and the toast that a tap on a day brings up. The second
 * test starts with no history and checks that new traffic shows up after a reload broadcast. Sizes
 * are compared as Formatter strings, so the expected text follows the same formatting as the
 * screen.
 */
package com.dorrelia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.model.ConnectionHistory;
import com.dorrelia.gui.widgets.charting.charts.LineChart;
import com.dorrelia.gui.widgets.charting.data.LineData;
import com.dorrelia.gui.widgets.charting.data.PieData;
import com.dorrelia.xnmvpntrial.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The DASHBOARD screen behind the licence check, over history stored the way the daemon's STATS lines store it.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The Robolectric application, used to write history before open() and as the context for
     * formatting sizes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Runs before each test, which resets the singletons and starts the licence server before any
     * history is recorded.
     */
    @Rule
    public final BehindLicence licence = new BehindLicence();

    private TrafficView open() throws Exception {
        // A new store, so the history comes back from the preferences as at a new start.
        ReflectionHelpers.setStaticField(VpnConfigStore.class, "instance", null);
        MainActivity activity = licence.startApp();
        // startApp leaves CONFIG on screen, so the dashboard is shown explicitly and its
        // TrafficView is returned.
        activity.showScreen(Screen.DASHBOARD);
        return activity.getDashboardScreen();
    }

    /**
     * Uses the same Formatter and context as the screen, so for example 8400 bytes gives the same
     * text the total view shows.
     */
    private String size(long bytes) {
        return Formatter.formatFileSize(app, bytes);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredDaysAndAppsAndTheTappedDay() throws Exception {
        // Installs Mail and maps uid 10123 to it both by name and by package list, so the screen
        // can turn that uid into a label and an icon.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(mail);
        pm.setNameForUid(10123, mail.packageName);
        pm.setPackagesForUid(10123, mail.packageName);
        // today and yesterday are one calendar day apart and share the current time of day.
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        VpnConfigStore store = VpnConfigStore.getInstance(app);
        // As SocketCommandReader stores "STATS:10123,1000,5000" yesterday and
        // "STATS:10123,200,3000 1000,100,400" today: uid, sent, received.
        store.recordAppConnection(10123, yesterday.getTimeInMillis(), 1000, 5000);
        // Each day's recordConnection total equals the sum of that day's app records; today that
        // is 200+100=300 sent and 3000+400=3400 received.
        store.recordConnection(yesterday.getTimeInMillis(), 1000, 5000);
        store.recordAppConnection(10123, today.getTimeInMillis(), 200, 3000);
        store.recordAppConnection(1000, today.getTimeInMillis(), 100, 400);
        store.recordConnection(today.getTimeInMillis(), 300, 3400);

        TrafficView dashboard = open();
        MainActivity activity = dashboard.activity;
        // The totals cover both days: received 5000+3400=8400 and sent 1000+300=1300.
        assertEquals(size(8400), text(activity.findViewById(R.id.main_layout_dashboard), R.id.traffic_total_recv));
        assertEquals(size(1300), text(activity.findViewById(R.id.main_layout_dashboard), R.id.traffic_total_sent));

        ListView list = activity.findViewById(R.id.listApps);
        ListAdapter adapter = list.getAdapter();
        // Two rows: Mail, and uid 1000 shown under the label Android System Process.
        assertEquals(2, adapter.getCount());
        Map<String, String> rows = new HashMap<>();
        // The rows go into a map keyed by name, so the checks do not depend on their order.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Every row must have an icon drawable, the system uid's row included.
            assertNotNull(((ImageView) row.findViewById(R.id.traffic_app_icon)).getDrawable());
            rows.put(text(row, R.id.traffic_app_name), text(row, R.id.traffic_value_recv) + "/" + text(row, R.id.traffic_value_sent));
        }
        // Mail adds up both days, received 5000+3000=8000 and sent 1000+200=1200, while uid 1000
        // has only today's 400 received and 100 sent.
        assertEquals(size(8000) + "/" + size(1200), rows.get("Mail"));
        assertEquals(size(400) + "/" + size(100), rows.get("Android System Process"));

        // Thirty days back to five ahead: today is at 30.
        LineChart chart = dashboard.lineChart;
        // The chart's private data field is read by reflection; dataset 0 holds each day's
        // received bytes and dataset 1 the sent bytes.
        LineData data = ReflectionHelpers.getField(chart, "data");
        // Index 30 is today, so index 29 is yesterday with 5000 received, and index 28 has no
        // traffic and reads 0.
        assertEquals(35, chart.getXValCount());
        assertEquals(ConnectionHistory.formatMonthDay(today), data.xVals.get(30));
        assertEquals(3400f, data.dataSets.get(0).entries.get(30).value, 0);
        assertEquals(300f, data.dataSets.get(1).entries.get(30).value, 0);
        assertEquals(5000f, data.dataSets.get(0).entries.get(29).value, 0);
        assertEquals(0f, data.dataSets.get(0).entries.get(28).value, 0);

        // The chart is drawn onto a bitmap of its own size before it is tapped, so xPos below
        // works on a drawn chart.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // xPos is private and is called by reflection for index 29, which gives yesterday's x; a
        // down and an up at that x with y 20 make a tap.
        float x = ReflectionHelpers.callInstanceMethod(chart, "xPos", ClassParameter.from(int.class, 29));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 20, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 20, 0));
        // The tap shows a toast whose own view carries yesterday's date, received bytes and sent
        // bytes.
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Date " + ConnectionHistory.formatMonthDay(yesterday), text(toast, R.id.traffic_date));
        assertEquals("Received " + size(5000), text(toast, R.id.traffic_recv));
        assertEquals("Sent " + size(1000), text(toast, R.id.traffic_sent));
        // The toast's pie chart holds yesterday's two values: received 5000 at entry 0 and sent
        // 1000 at entry 1.
        PieData pie = ReflectionHelpers.getField(dashboard.toastChart, "data");
        assertEquals(5000f, pie.dataSet.entries.get(0).value, 0);
        assertEquals(1000f, pie.dataSet.entries.get(1).value, 0);
        // The toast is kept on the screen, and its 10dp arrow sits under the tapped day to within
        // a day's width.
        int left = Math.min(ShadowToast.getLatestToast().getXOffset(), chart.getWidth() - activity.dpToPx(180));
        int arrow = ((LinearLayout.LayoutParams) toast.findViewById(R.id.traffic_arrow).getLayoutParams()).leftMargin;
        assertEquals(x, left + arrow + activity.dpToPx(5), chart.getWidth() / 35f);
    }

    @Test
    public void showsZerosWithoutHistoryThenTheAppsThatTheReloadBrings() throws Exception {
        // Nothing is recorded before open(), so both totals show size(0) and the app list is
        // empty.
        TrafficView dashboard = open();
        MainActivity activity = dashboard.activity;
        assertEquals(size(0), text(activity.findViewById(R.id.main_layout_dashboard), R.id.traffic_total_recv));
        assertEquals(size(0), text(activity.findViewById(R.id.main_layout_dashboard), R.id.traffic_total_sent));
        ListView list = activity.findViewById(R.id.listApps);
        assertEquals(0, list.getAdapter().getCount());

        // Traffic stored as SocketCommandReader stores "STATS:1000,84,256", then its reload broadcast.
        long now = System.currentTimeMillis();
        // This traffic is written after the screen is already open, so only the broadcast below
        // can make it appear.
        VpnConfigStore.getInstance(app).recordAppConnection(1000, now, 84, 256);
        VpnConfigStore.getInstance(app).recordConnection(now, 84, 256);
        // The reload broadcast is limited to this package and carries a true state and the message
        // "reload" as extras.
        app.sendBroadcast(new Intent("xnvpn.api.conn.his.action").setPackage(app.getPackageName())
                .putExtra("xnvpn.api.broadcast.state", true).putExtra("xnvpn.api.broadcast.message", "reload"));
        // idle advances the main looper by one second of its clock, which delivers the broadcast
        // and runs whatever it posts.
        BehindLicence.idle();
        assertEquals(size(256), text(activity.findViewById(R.id.main_layout_dashboard), R.id.traffic_total_recv));
        // One row, for uid 1000, received 256 and sent 84, shown under the system label.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Android System Process", text(row, R.id.traffic_app_name));
        assertEquals(size(256) + "/" + size(84), text(row, R.id.traffic_value_recv) + "/" + text(row, R.id.traffic_value_sent));
    }
}
