/*
 * Drives the app firewall screen through its views and checks what the store and the row lists
 * hold afterwards. setUp starts the activity behind the licence check and installs two launcher
 * apps, Mail and Maps, in the shadow package manager, so the picker has exactly these to list.
 * openPicker clicks the add button and waits until the dialog's background load hides its progress
 * bar. The first test switches the firewall on, picks both apps, checks the stored list, the
 * allowed rows and the bound service connections, then deletes a row. The second test checks that
 * a load run on another thread changes the adapter only after the main looper runs its update.
 */
package com.dorrelia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.gui.widgets.SwitchButton;
import com.dorrelia.xnmvpntrial.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** MORE -> app firewall: switch it on, pick two launcher apps in the dialog, remove one. */
@RunWith(RobolectricTestRunner.class)
public class AppFirewallScreenTest {
    private MainActivity activity;
    /**
     * Fetched with getInstance after startApp, so the assertions read the values the screen has
     * just written.
     */
    private VpnConfigStore store;
    @Rule
    public final BehindLicence licence = new BehindLicence();

    /**
     * The apps are installed after the activity exists because install needs its package manager;
     * the picker loads packages only when it is opened, so both apps still appear in it.
     */
    @Before
    public void setUp() throws Exception {
        activity = licence.startApp();
        store = VpnConfigStore.getInstance(activity);
        install("org.example.mail", "Mail");
        install("org.example.maps", "Maps");
    }

    /**
     * Registers a package with a label, plus one activity carrying a MAIN action and LAUNCHER
     * category filter, so the app shows up as a launcher app to the picker.
     */
    private void install(String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel supplies the text the rows show, such as "Mail", without needing a
        // string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Builds a new row view for the position from the adapter and reads the TextView with the
     * given id, so it does not depend on which children the ListView has laid out.
     */
    private String name(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private SelectAppDialog openPicker() throws Exception {
        activity.findViewById(R.id.btnAddAllowedApp).performClick();
        SelectAppDialog dialog = (SelectAppDialog) ShadowDialog.getLatestDialog();
        // The apps load on a background thread, which hides the progress bar when done.
        for (int i = 0; i < 500 && dialog.progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dialog;
    }

    @Test
    public void addTwoAllowedAppsThenRemoveOne() throws Exception {
        ((SwitchButton) activity.findViewById(R.id.more_application_firewall_state)).setChecked(true);
        // The switch writes appFirewallEnabled to the global props straight away; no idle is
        // needed before this check.
        assertTrue(store.getGlobalProps().appFirewallEnabled);
        // Opens the firewall screen from MORE; its layout must be visible before its add button is
        // clicked.
        activity.findViewById(R.id.main_layout_more_appfw_content).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout_appfw).getVisibility());

        SelectAppDialog dialog = openPicker();
        ListView apps = dialog.findViewById(R.id.listApps);
        // A count of 2 means only the two installed launcher apps are listed, with Mail at
        // position 0.
        assertEquals(2, apps.getAdapter().getCount());
        assertEquals("Mail", name(apps, 0, R.id.app_name));
        // Turns on the switch of both rows on freshly built row views; the positive button then
        // saves the selection.
        for (int i = 0; i < 2; i++)
            ((SwitchButton) apps.getAdapter().getView(i, null, apps).findViewById(R.id.app_checked_btn)).setChecked(true);
        dialog.findViewById(R.id.positive_button).performClick();

        // Both packages are stored, in list order: Mail before Maps.
        assertEquals(Arrays.asList("org.example.mail", "org.example.maps"), store.getAppFirewalls());
        ListView allowed = activity.findViewById(R.id.listAppFirewalls);
        ListAdapter rows = allowed.getAdapter();
        assertEquals(2, rows.getCount());
        // Row 1 of the allowed list is Maps, which matches the stored order.
        assertEquals("Maps", name(allowed, 1, R.id.appfw_name));
        int handedOn = 0;
        // Counts the bound connections whose class is named FirewallServiceConnection; the
        // expected 2 matches the two apps just added.
        for (ServiceConnection connection : shadowOf(activity.getApplication()).getBoundServiceConnections())
            if (connection.getClass().getSimpleName().equals("FirewallServiceConnection"))
                handedOn++;
        assertEquals(2, handedOn);

        // Deleting row 0 takes Mail out of the store, and the same adapter object drops to a
        // single row without being fetched again.
        rows.getView(0, null, allowed).findViewById(R.id.appfw_delete).performClick();
        assertEquals(Arrays.asList("org.example.maps"), store.getAppFirewalls());
        assertEquals(1, rows.getCount());
        assertEquals("Maps", name(allowed, 0, R.id.appfw_name));
    }

    @Test
    public void aLoadOffTheUiThreadChangesTheRowsOnlyWithItsUpdate() throws Exception {
        SelectAppDialog dialog = openPicker();
        ListView apps = dialog.findViewById(R.id.listApps);
        // Notes is installed after the first load has finished, so only the second loadApps call
        // can find it.
        install("org.example.notes", "Notes");
        // loadApps runs on a plain thread that is joined, so the load has finished before the
        // checks while its UI update is still queued on the main looper.
        Thread load = new Thread(dialog::loadApps);
        load.start();
        load.join();
        // The list has not been told of the new row yet, so the adapter must not hold it.
        assertEquals(apps.getCount(), apps.getAdapter().getCount());
        // Running the queued update lets the adapter take the new row: 3 rows, with Notes at
        // position 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, apps.getAdapter().getCount());
        assertEquals("Notes", name(apps, 2, R.id.app_name));
    }
}
