/*
 * Exercises MainActivity's screens end to end through clicks, touches, key events and broadcasts,
 * with the BehindLicence rule resetting singletons and running a licence server that refuses every
 * request. Most tests call startBehindLicence, which returns an activity on CONFIG with the
 * licence dialog dismissed; the licence tests build the activity themselves so they can watch the
 * dialog. Small helpers read texts, check whether a container is visible, click and then idle the
 * main looper, and fill in the profile form. Connection status and settings are changed through
 * the activity's VpnManager and then read back from the views, the stored profiles or the latest
 * dialog.
 */
package com.dorrelia.gui;

import static com.dorrelia.gui.BehindLicence.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrelia.api.ConnectionService;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.Language;
import com.dorrelia.api.model.LicenseState;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.xnmvpntrial.R;
import com.dorrelia.xnmvpntrial.TrialMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/** The main activity's jobs, started as the launcher starts it, with the licence server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Its before() runs ahead of each test, so every activity here starts after the singletons are
     * reset and the licence server is up.
     */
    @Rule
    public final BehindLicence licence = new BehindLicence();
    /**
     * Set by each test, either through startBehindLicence or directly; the helpers below read it,
     * so a test must set it before calling them.
     */
    private MainActivity activity;

    /** The tests of the jobs begin behind the licence check, which has refused. */
    private MainActivity startBehindLicence() throws InterruptedException {
        activity = licence.startApp();
        return activity;
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.app_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int containerId) {
        return activity.findViewById(containerId).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks and then idles, so handlers posted by the click have run before the next assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the message of the latest dialog after asserting that it is showing; a dialog
     * without an alert_message view would throw a NullPointerException here.
     */
    private String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
    }

    /**
     * Finds the EditText inside a form row and sets its text; the row's input filters still apply,
     * as the PSK check shows.
     */
    private void type(android.widget.LinearLayout row, String value) {
        MainActivity.findEditText(row).setText(value);
    }

    /** Opens the PROFILE form with +, fills an IKEv2 PSK profile and saves it. */
    private void addProfile(String name, String gateway) {
        // The + button opens the form for a new profile, titled app_label_new_config.
        click(R.id.add_btn);
        VpnProfileForm form = activity.getProfileForm();
        type(form.nameRow, name);
        type(form.gatewayRow, gateway);
        type(form.localIdRow, "client@example.com");
        type(form.pskRow, "Secretkey1");
        type(form.localAddressRow, "20.0.0.2");
        type(form.routesRow, "10.1.0.0/16");
        // Save is clicked on the button itself rather than through click(), so idle follows by
        // hand.
        form.saveButton.performClick();
        idle();
    }

    /**
     * Looks a profile up by name; the delete test expects null once no profile has that name.
     */
    private VpnProperties profileNamed(String name) {
        return activity.getVpnManager().findProfileByName(name);
    }

    @Test
    public void startShowsConfigThenTheRefusedLicenceBringsUpTheLicenceDialog() throws Exception {
        // SplashScreen starts the next activity; that intent is taken from the application and
        // used to build TrialMainActivity the way the launcher path does.
        Robolectric.buildActivity(SplashScreen.class).setup();
        idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TrialMainActivity.class.getName(), next.getComponent().getClassName());
        // Only create() runs at first, so CONFIG can be checked before the licence answer has been
        // handled.
        ActivityController<TrialMainActivity> controller = Robolectric.buildActivity(TrialMainActivity.class, next).create();
        activity = controller.get();
        // The licence server's answer has not been taken from the main looper yet.
        assertTrue(shown(R.id.main_layout_config));
        assertEquals(activity.getString(R.string.app_label_config), title());
        // Finishing the lifecycle lets the answer arrive; once the dialog is up, the title becomes
        // activation_title.
        controller.start().resume().visible();
        BehindLicence.awaitLicenceDialog(activity);
        assertEquals(activity.getString(R.string.activation_title), title());
        TextView note = activity.verifyDialog.findViewById(R.id.evaluate_note_info);
        // The refusal appears in the dialog's evaluate note as a message starting with "Trial
        // License Key invalid".
        assertTrue(note.getText().toString().startsWith("Trial License Key invalid"));
    }

    /**
     * Polls at most 500 times, sleeping 10 ms and idling each round, until a dialog other than
     * shown is the latest, then asserts that it is showing and returns it. The server's answer
     * arrives asynchronously, hence the waiting.
     */
    private Dialog awaitNextDialog(Dialog shown) throws InterruptedException {
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == shown; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String note(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void licenceDialogActivationAndEvaluationAreRefusedAndPurchaseOpensTheStore() throws Exception {
        activity = Robolectric.buildActivity(TrialMainActivity.class).setup().get();
        BehindLicence.awaitLicenceDialog(activity);
        Dialog dialog = activity.verifyDialog;
        // Choosing activate leaves Next disabled until a key is typed.
        dialog.findViewById(R.id.layout_activate).performClick();
        assertFalse("Next waits for a key", dialog.findViewById(R.id.positive_button).isEnabled());
        ((TextView) dialog.findViewById(R.id.license_key)).setText("TRIAL1234");
        dialog.findViewById(R.id.positive_button).performClick();
        // A refused activation brings up a new dialog, and the licence state must not become
        // VALID.
        dialog = awaitNextDialog(dialog);
        assertTrue(note(dialog, R.id.note_info).startsWith("The licence server refuses activate"));
        assertNotEquals(LicenseState.VALID, ConnectionService.getInstance(activity).getLicenseStatus().state);

        // The new dialog also offers evaluate, whose refusal again brings up another dialog.
        dialog.findViewById(R.id.layout_evaluate).performClick();
        dialog.findViewById(R.id.positive_button).performClick();
        dialog = awaitNextDialog(dialog);
        assertTrue(note(dialog, R.id.evaluate_note_info).startsWith("The licence server refuses evaluate"));
        assertNotEquals(LicenseState.VALID, ConnectionService.getInstance(activity).getLicenseStatus().state);

        // Purchase starts an ACTION_VIEW intent for the store's details page and finishes the
        // activity.
        dialog.findViewById(R.id.layout_purchase).performClick();
        dialog.findViewById(R.id.positive_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("http://market.android.com/details"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activationLinkWithoutACodeShowsTheActivateDialogWhoseButtonsWork() throws Exception {
        // The link carries no code, so the key has to be typed into the dialog that
        // ActivateActivity shows.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://xnmvpn.test/activate"));
        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class, link).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.license_key)).setText("PROMO2024");
        dialog.findViewById(R.id.positive_button).performClick();
        dialog = awaitNextDialog(dialog);
        assertTrue(note(dialog, R.id.note_info).startsWith("The licence server refuses activate"));
        // The refusal leaves ActivateActivity open; the negative button then finishes it.
        assertFalse(activate.isFinishing());
        dialog.findViewById(R.id.negative_button).performClick();
        assertTrue(activate.isFinishing());
    }

    @Test
    public void tabsSwipesAndBackNavigate() throws Exception {
        startBehindLicence();
        click(R.id.layout_log);
        assertTrue(shown(R.id.main_layout_log));
        assertFalse(shown(R.id.main_layout_config));
        assertEquals(activity.getString(R.string.app_label_log), title());
        click(R.id.layout_more);
        assertTrue(shown(R.id.main_layout_more));
        // A swipe to the left goes forward, wrapping from MORE to CONFIG; to the right goes back.
        swipe(R.id.main_layout_more, -300);
        assertTrue(shown(R.id.main_layout_config));
        // From CONFIG another left swipe goes forward to DASHBOARD; layoutConnection is a view on
        // CONFIG that sets the height of the touch.
        swipe(R.id.layoutConnection, -300);
        assertTrue(shown(R.id.main_layout_dashboard));
        // A right swipe over the dashboard's list goes back to CONFIG.
        swipe(R.id.listApps, 300);
        assertTrue(shown(R.id.main_layout_config));
        click(R.id.layout_dashboard);
        // Back from DASHBOARD returns to CONFIG, and back on CONFIG finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shown(R.id.main_layout_config));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /** Swipes across the window, centred, just above the bottom of a view of the screen that is shown. */
    private void swipe(int overId, float dx) {
        // The events go to main_layout, which detects the swipe, while the view named by overId
        // only fixes the height, so it has to be on the screen that is shown.
        View body = activity.findViewById(R.id.main_layout);
        View over = activity.findViewById(overId);
        int[] at = new int[2];
        over.getLocationInWindow(at);
        // x starts half a swipe before the centre, so the gesture is centred: for dx -300 on width
        // w it runs from w/2+150 to w/2-150. y is 10 px above the bottom of over, in window
        // coordinates.
        float x = body.getWidth() / 2f - dx / 2, y = at[1] + over.getHeight() - 10;
        long t = android.os.SystemClock.uptimeMillis();
        // Down, move and up are dispatched 20 ms apart; idle then lets the screen change run.
        body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    private ListView profileList() {
        return activity.findViewById(R.id.listVpns);
    }

    /**
     * Reads the laid-out children, so rows come back in display order, which is what the sorting
     * check needs.
     */
    private String rowName(int i) {
        return ((TextView) profileList().getChildAt(i).findViewById(R.id.profile_name)).getText().toString();
    }

    /**
     * Clicks a button in the latest dialog and idles.
     */
    private void clickDialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    @Test
    public void profileFormAddsProfilesListedSortedUpToFive() throws Exception {
        startBehindLicence();
        click(R.id.add_btn);
        assertEquals(activity.getString(R.string.app_label_new_config), title());
        VpnProfileForm form = activity.getProfileForm();
        // Save stays disabled while nothing is filled, and still after the name alone.
        assertFalse("save is disabled until the required fields are filled", form.saveButton.isEnabled());
        type(form.nameRow, "office");
        assertFalse(form.saveButton.isEnabled());
        // The input filters drop what a field may not hold.
        type(form.pskRow, "Secret key1");
        // The filter drops the space: "Secret key1" is stored in the field as "Secretkey1".
        assertEquals("Secretkey1", MainActivity.findEditText(form.pskRow).getText().toString());
        // Cancel leaves the form and stores nothing.
        form.profileContent.findViewById(R.id.negative_button).performClick();
        idle();
        assertTrue(shown(R.id.main_layout_config));
        // Cancelling returned to CONFIG without storing a profile.
        assertEquals(0, activity.getVpnManager().getProfiles().size());

        addProfile("zeta", "vpn.example.com");
        assertEquals(activity.getString(R.string.app_label_config), title());
        // alpha, added second, is listed first, so the list is sorted by name and not by the order
        // in which profiles were added.
        addProfile("alpha", "10.0.0.1");
        assertEquals(2, profileList().getChildCount());
        assertEquals("alpha", rowName(0));
        assertEquals("zeta", rowName(1));
        assertEquals("20.0.0.2", profileNamed("alpha").localIp);
        for (String name : new String[] {"b3", "b4", "b5"}) {
            addProfile(name, "vpn.example.com");
        }
        // With five profiles stored, a sixth press of + shows the error_add alert instead of the
        // form.
        assertEquals(5, activity.getVpnManager().getProfiles().size());
        click(R.id.add_btn);
        assertEquals(activity.getString(R.string.error_add), alertText());
    }

    @Test
    public void profileFormRefusesAnInvalidGateway() throws Exception {
        startBehindLicence();
        // "abc" fails the gateway check, so the form stays open with error_gateway and nothing is
        // stored.
        addProfile("office", "abc");
        assertEquals(activity.getString(R.string.error_gateway), alertText());
        assertEquals(activity.getString(R.string.app_label_new_config), title());
        assertEquals(0, activity.getVpnManager().getProfiles().size());
    }

    /**
     * Selects a spinner position in a form row and idles, so the visibility changes it triggers
     * have run.
     */
    private void pick(android.widget.LinearLayout row, int position) {
        MainActivity.findSpinner(row).setSelection(position);
        idle();
    }

    @Test
    public void profileFormShowsTheRowsOfTheChosenAuthMethodAndVpnType() throws Exception {
        startBehindLicence();
        click(R.id.add_btn);
        VpnProfileForm form = activity.getProfileForm();
        assertTrue(form.pskRow.isShown());
        assertFalse(form.localSubRow.isShown());
        // XAUTH RSA: the certificate subject and the XAUTH user instead of the pre-shared key.
        pick(form.authMethodsRow, 3);
        assertTrue(form.localSubRow.isShown());
        assertTrue(form.xauthUserRow.isShown());
        assertFalse(form.pskRow.isShown());
        assertTrue(form.ikeCipherRow.isShown());
        // Type position 3 shows the SSL user, password and port rows, and hides the auth method
        // choice and the IKE rows.
        pick(form.typeRow, 3);
        assertTrue(form.sslUsernameRow.isShown());
        assertTrue(form.sslPasswordRow.isShown());
        assertTrue(form.gatewayPortRow.isShown());
        assertFalse(form.authMethodsRow.isShown());
        assertFalse(form.localSubRow.isShown());
        assertFalse(form.ikeCipherRow.isShown());
    }

    @Test
    public void aProfileIsSelectedEditedAndDeletedAfterConfirming() throws Exception {
        startBehindLicence();
        addProfile("alpha", "10.0.0.1");
        addProfile("beta", "10.0.0.2");
        // Tapping a row makes its profile the active one.
        profileList().getChildAt(1).performClick();
        idle();
        // Tapping row 1 makes beta the active profile, and its name appears in the connection
        // view.
        assertEquals("beta", activity.getVpnManager().getActiveProfile().profileName);
        assertEquals("beta", text(R.id.connection_name));
        // The active row's edit button opens the form on it.
        profileList().getChildAt(1).findViewById(R.id.profile_edit).performClick();
        idle();
        VpnProfileForm form = activity.getProfileForm();
        assertEquals(activity.getString(R.string.app_label_edit_config), title());
        // The form opens filled with the profile's stored values.
        assertEquals("10.0.0.2", MainActivity.findEditText(form.gatewayRow).getText().toString());
        type(form.gatewayRow, "10.0.0.9");
        form.saveButton.performClick();
        idle();
        assertEquals("10.0.0.9", profileNamed("beta").gateways);
        // The save updates beta in place, so the count stays at 2.
        assertEquals(2, activity.getVpnManager().getProfiles().size());

        // Deleting is refused while connected.
        ConnectionStatus status = activity.getVpnManager().getConnStatus();
        status.state = ConnectionState.CONNECTED;
        activity.getVpnManager().setConnStatus(status);
        // The edit form is opened again; its top button starts a delete, and confirming it while
        // connected is refused with error_delete.
        profileList().getChildAt(1).findViewById(R.id.profile_edit).performClick();
        idle();
        click(R.id.top_btn);
        clickDialogButton(R.id.positive_button);
        assertEquals(activity.getString(R.string.error_delete), alertText());
        assertNotNull(profileNamed("beta"));

        // Back at IDLE, the same top button asks for confirmation, and confirming removes beta and
        // its row.
        status.state = ConnectionState.IDLE;
        activity.getVpnManager().setConnStatus(status);
        click(R.id.top_btn);
        assertEquals(activity.getString(R.string.del_vpn_confirm), alertText());
        clickDialogButton(R.id.positive_button);
        assertEquals(null, profileNamed("beta"));
        assertEquals(1, profileList().getChildCount());
    }

    @Test
    public void connectWithTheLicenceRefusedShowsTheError() throws Exception {
        startBehindLicence();
        addProfile("office", "vpn.example.com");
        // A null prepare result means no VPN consent screen is needed, so connecting goes on to
        // the licence check, which was refused.
        ShadowVpnService.setPrepareResult(null);
        click(R.id.connection_btn);
        // The alert ends with the licence error text, and the state stays IDLE.
        assertTrue(alertText().endsWith("no activation information"));
        assertEquals(ConnectionState.IDLE, activity.getVpnManager().getConnStatus().state);
    }

    @Test
    public void logShowsTheActiveProfilesLogOrItsEmptyText() throws Exception {
        startBehindLicence();
        click(R.id.layout_log);
        // With no profile yet, the log screen shows log_empty_content.
        assertEquals(activity.getString(R.string.log_empty_content), text(R.id.log_message));
        addProfile("office", "vpn.example.com");
        ConnectionStatus status = activity.getVpnManager().getConnStatus();
        // The log text comes from the status's logContent; the broadcast below makes the screen
        // reread it.
        status.logContent = "IKE SA established";
        activity.getVpnManager().setConnStatus(status);
        // A log line from the service refreshes the screen.
        activity.sendBroadcast(new Intent("xnvpn.api.update.log.action").setPackage(activity.getPackageName()));
        idle();
        assertEquals("IKE SA established", text(R.id.log_message));
    }

    @Test
    public void moreSwitchesLanguageAndOpensItsScreens() throws Exception {
        startBehindLicence();
        click(R.id.layout_more);
        click(R.id.more_layout_language);
        // Picking Korean stores the language and translates the UI at once, including the title,
        // the tab labels and the language entries.
        click(R.id.more_layout_korean);
        assertEquals(Language.KO, activity.getVpnManager().getGlobalProps().language);
        assertEquals("더보기", title());
        assertEquals("로그", ((TextView) activity.findViewById(R.id.text_log)).getText().toString());
        assertEquals("한국어", text(R.id.more_korean));
        // English brings back the default strings, such as app_label_more.
        click(R.id.more_layout_english);
        assertEquals(activity.getString(R.string.app_label_more), title());
        click(R.id.more_layout_pki);
        assertTrue(shown(R.id.main_layout_pki));
        click(R.id.layout_more);
        click(R.id.more_layout_about);
        assertTrue(shown(R.id.main_layout_about));
        click(R.id.layout_more);
        // The firewall entry is clicked and idled without the click helper; its screen must then
        // be visible.
        activity.findViewById(R.id.main_layout_more_appfw_content).performClick();
        idle();
        assertTrue(shown(R.id.main_layout_appfw));
        click(R.id.layout_more);
        ((android.widget.CompoundButton) activity.findViewById(R.id.more_screenlock_state)).setChecked(true);
        // The screen lock switch is turned on first, then the PIN entry opens the PIN screen.
        idle();
        click(R.id.more_layout_pin);
        assertTrue(shown(R.id.main_layout_pin));
    }

    @Test
    public void aboutShowsTheTrialNameVersionRevisionAndCopyright() throws Exception {
        startBehindLicence();
        click(R.id.layout_more);
        click(R.id.more_layout_about);
        assertEquals(activity.getString(R.string.app_name_trial), text(R.id.appname_message));
        assertEquals("1.0.0", text(R.id.version_message));
        assertEquals("1", text(R.id.revision_message));
        assertEquals("@" + activity.getString(R.string.action_about_copyright), text(R.id.copyright_message));
    }

    @Test
    public void daemonErrorKeysAreShownInTheUsersLanguage() throws Exception {
        startBehindLicence();
        // The language is set through the global settings, and updateLocale applies it before the
        // error is shown.
        GlobalSettings settings = activity.getVpnManager().getGlobalProps();
        settings.language = Language.KO;
        activity.getVpnManager().setGlobalProps(settings);
        activity.updateLocale();
        // A message that starts with a known error key is shown as that key's string in Korean,
        // without the text after the colon; a message with no known key is shown unchanged.
        activity.showErrorDialog("error_key_psk_mismatch: peer said no");
        assertEquals("사전 공유 키가 일치하지 않습니다.", alertText());
        activity.showErrorDialog("unknown failure");
        assertEquals("unknown failure", alertText());
    }
}
