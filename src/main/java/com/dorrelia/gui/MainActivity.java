/*
 * Hosts the app's single window: onCreate gets the shared settings store, firewall store and
 * connection service, builds one controller per screen, and registers every screen as a
 * ScreenEntry in an ordered list. showScreen makes one entry current, slides its container in,
 * slides the others out, and sets the title, bottom menu and top button. onCreate then applies the
 * stored or system language and opens either the config screen followed by a license check, or the
 * lock screen, depending on the screen-lock settings. navigateForward, navigateBackward and the
 * Back key move through the CONFIG, DASHBOARD, LOG and MORE tabs, and sub-screens go back to MORE.
 * File-chooser results are turned into filesystem paths for the PKI controller, and a set of
 * helpers builds the form rows (floating edit, PIN, pattern, spinner) that the controllers place
 * in their layouts.
 */
package com.dorrelia.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrelia.api.ConnectionService;
import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.VpnMessageException;
import com.dorrelia.api.address.FileUtils;
import com.dorrelia.api.model.AuthMethod;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.KeyFileType;
import com.dorrelia.api.model.Language;
import com.dorrelia.api.model.ScreenLockType;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.gui.widgets.FloatLabeledEditText;
import com.dorrelia.gui.widgets.LockPatternView;
import com.dorrelia.gui.widgets.PatternListener;
import com.dorrelia.xnmvpntrial.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Screen controllers are created and given their views in onCreate; updateLocale later calls a
     * relabel method on each, so all must be non-null by then.
     */
    TrafficView dashboard;
    LogView logView;
    private MoreMenuController moreMenu;
    private PkiController pkiController;
    private ScreenLockForm screenLockForm;
    private PinSetupController pinSetup;
    private PatternController patternSetup;
    private AppFirewallList appFirewallList;
    AboutScreen appfwScreen;
    private ScreenLockView lockScreen;
    private VpnProfileForm profileForm;
    private ImageView topButton;
    /**
     * Both locale configurations are built once in onCreate, before the first updateLocale call,
     * which applies one of them.
     */
    private Configuration koConfiguration;
    private Configuration enConfiguration;
    /**
     * Attached to the main layout at the end of onCreate and exposed through getTouchHandler.
     */
    private SwipeTouchListener touchHandler;
    Context appContext;
    private Typeface typeface;
    /**
     * A new dialog is created on every verifyLicenseKey call; this field only keeps the latest
     * one.
     */
    LicenseDialog verifyDialog;
    /**
     * Replaced on every showErrorDialog call, even when the dialog is not shown because the
     * activity is finishing.
     */
    MessageDialog errorDialog;
    /**
     * Each entry pairs a Screen with its content container, its bottom-menu label and button, and
     * its title. Only the four menu tabs have label and button views; the others pass null, so
     * updateTabState skips those steps for them.
     */
    private ScreenEntry configTab;
    private ScreenEntry dashboardTab;
    private ScreenEntry logTab;
    private ScreenEntry moreTab;
    private ScreenEntry pkiTab;
    private ScreenEntry screenlockConfirmTab;
    private ScreenEntry pinTab;
    private ScreenEntry patternTab;
    private ScreenEntry appfwTab;
    private ScreenEntry aboutTab;
    private ScreenEntry loginTab;
    private ScreenEntry profileTab;
    private ScreenEntry activationTab;
    private TextView titleView;
    /**
     * Bar that setMenuVisible fills with menuView or empties and collapses to zero height.
     */
    private RelativeLayout menuLayout;
    /**
     * Inflated once without a parent; setMenuVisible attaches it to menuLayout and detaches it
     * again.
     */
    private LinearLayout menuView;
    VpnListScreen vpnListScreen;
    private int selectedIndex = 0;
    private FirewallManager profileStore = null;
    private VpnConfigStore vpnManager = null;
    private ConnectionService connector = null;
    /**
     * Holds exactly one entry per Screen (13 in all). showScreen walks every entry, so an entry
     * not added here is never shown or hidden.
     */
    private List<ScreenEntry> tabs = new ArrayList<>();
    /**
     * Null until the first showScreen call. Both branches of onCreate call showScreen, so it is
     * set before any key event or resume.
     */
    private Screen currentScreen = null;
    /**
     * When true, onResume's locked branch goes to CONFIG instead of showing the lock screen again.
     */
    boolean loginShown = false;

    @Override
    protected void onCreate(Bundle startUpBundle) {
        super.onCreate(startUpBundle);
        // Window features must be requested before setContentView or
        // the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The singletons below receive the application context, not the activity.
        this.appContext = getApplicationContext();
        Log.i("xnvpn", "Start Neoconnect\n");
        this.profileStore = FirewallManager.getInstance(this.appContext);
        this.vpnManager = VpnConfigStore.getInstance(this.appContext);
        this.connector = ConnectionService.getInstance(this.appContext);
        // All findViewById calls below depend on this layout being set first.
        setContentView(R.layout.main_activity);
        this.touchHandler = new MainMenuListener(this, this);
        this.titleView = findViewById(R.id.app_title);
        this.titleView.setTypeface(getTypeface());
        this.topButton = findViewById(R.id.top_btn);
        this.menuLayout = findViewById(R.id.menu_layout);
        // Inflated with a null root, so it is not yet attached anywhere; setMenuVisible adds it to
        // menuLayout later.
        this.menuView = (LinearLayout) ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.main_menu, null, true);
        // Arguments are screen, content container, menu label, menu button and title. The
        // container decides whether the screen slides; the label and button get selected or
        // unselected styling.
        this.configTab = new ScreenEntry(this, Screen.CONFIG, findViewById(R.id.main_layout_config), this.menuView.findViewById(R.id.text_config), this.menuView.findViewById(R.id.layout_config), getLocalizedString(R.string.app_label_config));
        this.dashboardTab = new ScreenEntry(this, Screen.DASHBOARD, findViewById(R.id.main_layout_dashboard), this.menuView.findViewById(R.id.text_dashboard), this.menuView.findViewById(R.id.layout_dashboard), getLocalizedString(R.string.app_label_dashboard));
        this.logTab = new ScreenEntry(this, Screen.LOG, findViewById(R.id.main_layout_log), this.menuView.findViewById(R.id.text_log), this.menuView.findViewById(R.id.layout_log), getLocalizedString(R.string.app_label_log));
        this.moreTab = new ScreenEntry(this, Screen.MORE, findViewById(R.id.main_layout_more), this.menuView.findViewById(R.id.text_more), this.menuView.findViewById(R.id.layout_more), getLocalizedString(R.string.app_label_more));
        this.pkiTab = new ScreenEntry(this, Screen.PKI, findViewById(R.id.main_layout_pki), null, null, getLocalizedString(R.string.app_label_pki));
        this.screenlockConfirmTab = new ScreenEntry(this, Screen.SCREENLOCK_CONFIRM, findViewById(R.id.main_layout_screenlock_confirm), null, null, getLocalizedString(R.string.app_label_screenlock_confirm));
        this.pinTab = new ScreenEntry(this, Screen.PIN, findViewById(R.id.main_layout_pin), null, null, getLocalizedString(R.string.app_label_pin));
        this.patternTab = new ScreenEntry(this, Screen.PATTERN, findViewById(R.id.main_layout_pattern), null, null, getLocalizedString(R.string.app_label_pattern));
        this.appfwTab = new ScreenEntry(this, Screen.APPFW, findViewById(R.id.main_layout_appfw), null, null, getLocalizedString(R.string.app_label_appfw));
        this.aboutTab = new ScreenEntry(this, Screen.ABOUT, findViewById(R.id.main_layout_about), null, null, getLocalizedString(R.string.app_label_about));
        // LOGIN, PROFILE and ACTIVATION have no container, so switching to them only changes the
        // title and menu styling. PROFILE's empty title blanks the title bar, and updateLocale
        // refreshes neither PROFILE's nor ACTIVATION's title.
        this.loginTab = new ScreenEntry(this, Screen.LOGIN, null, null, null, getLocalizedString(R.string.login_title));
        this.profileTab = new ScreenEntry(this, Screen.PROFILE, null, null, null, "");
        this.activationTab = new ScreenEntry(this, Screen.ACTIVATION, null, null, null, getLocalizedString(R.string.activation_title));
        // Order here only fixes the iteration order in showScreen and in updateLocale's title
        // lookup; slide direction comes from the Screen ordinal instead.
        this.tabs.add(this.configTab);
        this.tabs.add(this.dashboardTab);
        this.tabs.add(this.logTab);
        this.tabs.add(this.moreTab);
        this.tabs.add(this.screenlockConfirmTab);
        this.tabs.add(this.pkiTab);
        this.tabs.add(this.pinTab);
        this.tabs.add(this.patternTab);
        this.tabs.add(this.appfwTab);
        this.tabs.add(this.aboutTab);
        this.tabs.add(this.loginTab);
        this.tabs.add(this.profileTab);
        this.tabs.add(this.activationTab);
        // Each controller is created and its views are set up before updateLocale runs, because
        // updateLocale relabels every one of them.
        this.vpnListScreen = new VpnListScreen(this);
        this.vpnListScreen.setupViews();
        this.vpnListScreen.updateStatus();
        this.dashboard = new TrafficView(this);
        this.dashboard.setupViews();
        this.dashboard.refreshChart();
        this.logView = new LogView(this);
        this.logView.setupViews();
        this.logView.refreshLog();
        this.moreMenu = new MoreMenuController(this);
        this.moreMenu.bindViews();
        this.moreMenu.refreshAll();
        this.pkiController = new PkiController(this);
        this.pkiController.bindViews();
        PkiController.noop();
        this.screenLockForm = new ScreenLockForm(this);
        this.screenLockForm.initViews();
        this.pinSetup = new PinSetupController(this);
        this.pinSetup.initViews();
        this.patternSetup = new PatternController(this);
        this.patternSetup.initViews();
        this.appFirewallList = new AppFirewallList(this);
        this.appFirewallList.setupViews();
        this.appfwScreen = new AboutScreen(this);
        this.appfwScreen.initViews();
        this.lockScreen = new ScreenLockView(this);
        this.lockScreen.buildViews();
        this.profileForm = new VpnProfileForm(this);
        this.profileForm.buildViews();
        // Built before updateLocale, which needs them on its first call.
        this.enConfiguration = createLocaleConfiguration("en", "US");
        this.koConfiguration = createLocaleConfiguration("ko", "KR");
        // Runs after all tabs and controllers exist, because it rewrites tab titles, menu labels
        // and controller texts.
        updateLocale();
        // Log and status listeners go through dedicated setters; the error listener is registered
        // under the key "MainActivity".
        this.profileStore.setLogListener(new MainMessageListener(this));
        this.profileStore.setStatusListener(new MainToggleListener(this));
        this.profileStore.registerListener("MainActivity", new ErrorDisplayListener(this));
        // Example: lock enabled, type PIN, stored PIN "": the PIN clause is true because the PIN
        // is empty, and the pattern clause is true because the type is not PATTERN, so CONFIG is
        // shown without a lock screen.
        GlobalSettings properties = this.vpnManager.getGlobalProps();
        // The login screen is shown only when a screen lock is enabled and a PIN or pattern is stored
        if (!properties.screenLockEnabled || ((properties.screenLockType != ScreenLockType.PIN || properties.screenLockPin == null || properties.screenLockPin.isEmpty()) && (properties.screenLockType != ScreenLockType.PATTERN || properties.screenLockPattern == null || properties.screenLockPattern.isEmpty()))) {
            // The license check starts here only on the unlocked path; the locked path hands
            // control to ProfileConfirmListener.
            showScreen(Screen.CONFIG);
            verifyLicenseKey();
        } else {
            showScreen(Screen.LOGIN);
            this.lockScreen.showLockScreen(new ProfileConfirmListener(this));
        }
        // Set up after a screen is chosen, so the swipe handler never sees a null current screen.
        findViewById(R.id.main_layout).setOnTouchListener(this.touchHandler);
        // Runs after the UI is built. Cancelling the dialog goes to ExitCancelListener and OK goes
        // to ExitClickListener. The return skips the success log line.
        if (FileUtils.isRooted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("NeoConnect cannot work on rooted environment");
            builder.setCancelable(true);
            builder.setOnCancelListener(new ExitCancelListener(this));
            builder.setPositiveButton("OK", new ExitClickListener(this));
            builder.create().show();
            return;
        }
        Log.i("xnvpn", "Check rooting OK");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("xnvpn", "onPause()");
    }

    @Override
    protected void onResume() {
        Log.i("xnvpn", "onResume()");
        // Re-showing the current screen does not animate, because updateTabState only slides in
        // containers that are invisible.
        if (this.currentScreen != null) {
            showScreen(this.currentScreen);
        } else {
            // Same screen-lock test as in onCreate: CONFIG unless the lock is on with a stored PIN
            // or pattern of the matching type.
            GlobalSettings properties = this.vpnManager.getGlobalProps();
            if (!properties.screenLockEnabled || ((properties.screenLockType != ScreenLockType.PIN || properties.screenLockPin == null || properties.screenLockPin.isEmpty()) && (properties.screenLockType != ScreenLockType.PATTERN || properties.screenLockPattern == null || properties.screenLockPattern.isEmpty()))) {
                this.vpnListScreen.refreshAll();
                showScreen(Screen.CONFIG);
            } else if (!this.loginShown) {
                showScreen(Screen.LOGIN);
                this.lockScreen.showLockScreen(new MainConfirmListener(this));
            } else {
                // The lock was already passed this session, so the list is refreshed and CONFIG is
                // shown directly.
                this.vpnListScreen.refreshAll();
                showScreen(Screen.CONFIG);
            }
        }
        // The superclass call comes after the screen has been restored.
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The event is always consumed. Back follows
        // navigateBackward, except that PROFILE returns to CONFIG and CONFIG, LOGIN and ACTIVATION
        // finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // currentScreen is set by onCreate before any key can arrive, so the switch never sees
            // null.
            switch (this.currentScreen) {
                case SCREENLOCK_CONFIRM:
                case PATTERN:
                case PIN:
                case PKI:
                case ABOUT:
                case APPFW:
                    showScreen(Screen.MORE);
                    break;
                case PROFILE:
                    showScreen(Screen.CONFIG);
                    break;
                case DASHBOARD:
                    showScreen(Screen.CONFIG);
                    break;
                case LOG:
                    showScreen(Screen.DASHBOARD);
                    break;
                case MORE:
                    showScreen(Screen.LOG);
                    break;
                default:
                    finish();
                    break;
            }
            return true;
        }
        // Keys other than Back get the default handling.
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KeyFileType keyFileType;
        // Request codes 1 to 5 choose the key-file type; any other code returns before the intent
        // is read.
        switch (requestCode) {
            case 1:
                keyFileType = KeyFileType.X509_CERT_FILE;
                break;
            case 2:
                keyFileType = KeyFileType.PRKEY_FILE;
                break;
            case 3:
                keyFileType = KeyFileType.PRKEY_X509_CERT_FILE;
                break;
            case 4:
                keyFileType = KeyFileType.CA_FILE;
                break;
            case 5:
                keyFileType = KeyFileType.CRL_FILE;
                break;
            default:
                return;
        }
        // A missing intent or URI, as when the chooser is cancelled, does nothing.
        if (data != null && data.getData() != null) {
            Uri uri = data.getData();
            String path = null;
            // Document URIs (API 19 and up) carry a provider-specific document id, which is
            // decoded per authority below.
            if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(this, uri)) {
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // External-storage ids look like "primary:certs/ca.pem", which becomes the
                    // external storage directory plus "/certs/ca.pem". Ids for other volumes leave
                    // the path null.
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    String documentId = DocumentsContract.getDocumentId(uri);
                    // Ids are a download's number or "raw:" and the file's path; any other id
                    // leaves the path null.
                    if (documentId.startsWith("raw:")) {
                        path = documentId.substring(4);
                    } else if (documentId.matches("\\d+")) {
                        path = FileUtils.queryPath(this, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId).longValue()), null, null);
                    }
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // Media ids look like "image:17": the part before the colon picks the image,
                    // video or audio table, and "17" is matched against _id.
                    String[] mediaIdParts = DocumentsContract.getDocumentId(uri).split(":");
                    String mediaType = mediaIdParts[0];
                    Uri contentUri = null;
                    if ("image".equals(mediaType)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(mediaType)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(mediaType)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    path = FileUtils.queryPath(this, contentUri, "_id=?", new String[]{mediaIdParts[1]});
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // For this photos authority, the last path segment is used directly as the path.
                if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                    path = uri.getLastPathSegment();
                } else {
                    // Any other content URI is resolved through FileUtils.queryPath with no
                    // selection.
                    path = FileUtils.queryPath(this, uri, null, null);
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // file: URIs already carry the path.
                path = uri.getPath();
            }
            // An unresolved path is dropped silently; otherwise the path and the file type chosen
            // by the request code go to the PKI controller.
            if (path != null) {
                this.pkiController.handleFormatResult(path, keyFileType);
            }
        }
    }

    /**
     * Creates a fresh Configuration whose only field set here is the locale; updateLocale passes
     * it to Resources.updateConfiguration.
     */
    private static Configuration createLocaleConfiguration(String language, String country) {
        Locale locale = new Locale(language, country);
        Configuration newConfig = new Configuration();
        newConfig.locale = locale;
        return newConfig;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * shown selects an entry, and false deselects it. reverse flips the slide direction, so
     * forward moves enter from the right and leave to the left. Example with a width of 1080:
     * forward, the shown container moves from x=1080 to 0 and the hidden one from 0 to -1080.
     */
    private void updateTabState(boolean shown, ScreenEntry tab, boolean reverse) {
        if (shown) {
            // Only an invisible container slides in, so re-showing the
            // current screen does not animate. Entries without a container only get title and menu
            // styling.
            if (tab.container != null && tab.container.getVisibility() == View.INVISIBLE) {
                // Starts one container-width to the left when reversing, and one width to the
                // right otherwise.
                TranslateAnimation slideInAnimation = null;
                if (reverse) {
                    slideInAnimation = new TranslateAnimation((float) (-tab.container.getWidth()), 0.0f, 0.0f, 0.0f);
                } else {
                    slideInAnimation = new TranslateAnimation((float) tab.container.getWidth(), 0.0f, 0.0f, 0.0f);
                }
                // 500 ms, with fillAfter false, so the view ends at its laid-out position once the
                // animation finishes.
                slideInAnimation.setDuration(500);
                slideInAnimation.setFillAfter(false);
                tab.container.startAnimation(slideInAnimation);
                tab.container.setVisibility(View.VISIBLE);
            }
            // Menu labels are dark when selected and white when not.
            if (tab.titleView != null) {
                tab.titleView.setTextColor(Color.parseColor("#2d3e54"));
            }
            if (tab.button != null) {
                tab.button.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_tab_selected));
            }
            // Only the shown entry writes the title bar, so the last shown entry's title stays
            // until the next switch.
            if (tab.title != null) {
                this.titleView.setText(tab.title);
            }
        } else {
            // Only a visible container slides out, so entries that are already hidden do not
            // animate on every switch.
            if (tab.container != null && tab.container.getVisibility() == View.VISIBLE) {
                TranslateAnimation slideOutAnimation = null;
                if (reverse) {
                    slideOutAnimation = new TranslateAnimation(0.0f, (float) tab.container.getWidth(), 0.0f, 0.0f);
                } else {
                    slideOutAnimation = new TranslateAnimation(0.0f, (float) (-tab.container.getWidth()), 0.0f, 0.0f);
                }
                slideOutAnimation.setDuration(500);
                slideOutAnimation.setFillAfter(false);
                tab.container.startAnimation(slideOutAnimation);
                tab.container.setVisibility(View.INVISIBLE);
            }
            if (tab.titleView != null) {
                tab.titleView.setTextColor(Color.parseColor("#ffffff"));
            }
            if (tab.button != null) {
                tab.button.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_tab_unselected));
            }
        }
    }

    /**
     * Switches to screen and styles every entry. Callers that need the top button must call
     * setTopButton after this, because it is reset here.
     */
    public final void showScreen(Screen screen) {
        boolean reverse;
        // Moving to a lower or equal ordinal counts as reverse, so re-showing the same screen also
        // uses the reverse direction, though nothing slides.
        if (this.currentScreen == null || screen.ordinal() > this.currentScreen.ordinal()) {
            reverse = false;
        } else {
            reverse = true;
        }
        this.currentScreen = screen;
        setTopButton(false, null, null);
        // The bottom menu is hidden for LOGIN, ACTIVATION and PROFILE and shown for every other
        // screen.
        if (screen == Screen.LOGIN || screen == Screen.ACTIVATION || screen == Screen.PROFILE) {
            setMenuVisible(false);
        } else {
            setMenuVisible(true);
        }
        // Leaving LOGIN dismisses the lock screen, and leaving PROFILE animates the profile form
        // out; both calls run on every switch to another screen.
        if (screen != Screen.LOGIN) {
            this.lockScreen.hideLockScreen();
        }
        if (screen != Screen.PROFILE) {
            this.profileForm.animateOut();
        }
        // Every entry is updated, so exactly one entry ends up selected and every other container
        // is hidden.
        for (ScreenEntry entry : this.tabs) {
            if (entry.screen == screen) {
                updateTabState(true, entry, reverse);
            } else {
                updateTabState(false, entry, reverse);
            }
        }
        // ACTIVATION's title is read again here because updateLocale does not refresh
        // activationTab.title.
        if (screen == Screen.ACTIVATION) {
            this.titleView.setText(getLocalizedString(R.string.activation_title));
        }
        if (screen != Screen.PROFILE && screen != Screen.ACTIVATION) {
            // Only PROFILE and ACTIVATION are left out of
            // this.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Shows or hides the bottom menu bar by attaching or detaching menuView and resizing
     * menuLayout.
     */
    public final void setMenuVisible(boolean visible) {
        if (visible) {
            // Finding main_menu_layout inside menuLayout is taken to mean the menu is already
            // attached, and the call then returns with no change.
            if (this.menuLayout.findViewById(R.id.main_menu_layout) == null) {
                addViewCentered(this.menuLayout, this.menuView);
                // The bar is 60 dp tall when shown and 0 when hidden, so hiding collapses the
                // space instead of leaving a gap.
                this.menuLayout.getLayoutParams().height = dpToPx(60);
                this.menuLayout.requestLayout();
                return;
            }
            return;
        }
        // Removing the views detaches menuView, which lets a later call add it again.
        this.menuLayout.removeAllViews();
        this.menuLayout.getLayoutParams().height = 0;
        this.menuLayout.requestLayout();
    }

    /**
     * Hiding also disables the button and clears its listener, so a hidden button cannot fire an
     * earlier screen's handler.
     */
    public final void setTopButton(boolean visible, Drawable image, View.OnClickListener listener) {
        if (!visible) {
            this.topButton.setEnabled(false);
            this.topButton.setVisibility(View.INVISIBLE);
            this.topButton.setOnClickListener(null);
            return;
        }
        this.topButton.setBackgroundDrawable(image);
        this.topButton.setEnabled(true);
        this.topButton.setVisibility(View.VISIBLE);
        // The size always comes from the delete_btn dimensions, whatever image is passed.
        this.topButton.getLayoutParams().width = (int) getResources().getDimension(R.dimen.delete_btn_width);
        this.topButton.getLayoutParams().height = (int) getResources().getDimension(R.dimen.delete_btn_height);
        this.topButton.setOnClickListener(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 22:
                // Indices follow the order of the request below, READ then WRITE. Both must be
                // granted to open the chooser.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    this.pkiController.showFileTypeDialog();
                    return;
                } else {
                    showErrorDialog(getLocalizedString(R.string.permission_message));
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Opens the file-type dialog when both storage permissions are granted. Otherwise it shows the
     * permission message if a rationale is due, or requests both permissions with code 22, which
     * onRequestPermissionsResult handles.
     */
    public final void requestStoragePermissions() {
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            this.pkiController.showFileTypeDialog();
        } else if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
            showErrorDialog(getLocalizedString(R.string.permission_message));
        } else {
            requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 22);
        }
    }

    /**
     * Maps error keys to localized text by prefix, so anything after a known key is ignored.
     * Unmatched strings are shown as given. errorString must not be null.
     */
    public final void showErrorDialog(String errorString) {
        if (errorString.startsWith("error_key_psk_mismatch")) {
            errorString = getLocalizedString(R.string.error_key_psk_mismatch);
        } else if (errorString.startsWith("error_key_invalid_id_ike")) {
            errorString = getLocalizedString(R.string.error_key_invalid_id_ike);
        } else if (errorString.startsWith("error_key_invalid_id_ipsec")) {
            errorString = getLocalizedString(R.string.error_key_invalid_id_ipsec);
        } else if (errorString.startsWith("error_key_invalid_key_ike")) {
            errorString = getLocalizedString(R.string.error_key_invalid_key_ike);
        } else if (errorString.startsWith("error_key_invalid_key_ipsec")) {
            errorString = getLocalizedString(R.string.error_key_invalid_key_ipsec);
        } else if (errorString.startsWith("error_key_no_proposal_ike")) {
            errorString = getLocalizedString(R.string.error_key_no_proposal_ike);
        } else if (errorString.startsWith("error_key_no_proposal_ipsec")) {
            errorString = getLocalizedString(R.string.error_key_no_proposal_ipsec);
        } else if (errorString.startsWith("error_key_connection_timeout")) {
            errorString = getLocalizedString(R.string.error_key_connection_timeout);
        } else if (errorString.startsWith("error_key_connection_expired")) {
            errorString = getLocalizedString(R.string.error_key_connection_expired);
        } else if (errorString.startsWith("error_key_connection_send_error")) {
            errorString = getLocalizedString(R.string.error_key_connection_send_error);
        } else if (errorString.startsWith("error_key_ikev2_authentication_failed")) {
            // The authentication-failure message depends on the active profile: certificate text
            // for RSASIG and XAUTH_RSASIG_I, PSK text for every other method.
            VpnProperties active = this.vpnManager.getActiveProfile();
            if (active.authMethod == AuthMethod.RSASIG || active.authMethod == AuthMethod.XAUTH_RSASIG_I) {
                errorString = getLocalizedString(R.string.error_key_ikev2_authentication_failed_cert);
            } else {
                errorString = getLocalizedString(R.string.error_key_ikev2_authentication_failed_psk);
            }
        } else if (errorString.startsWith("error_key_eap_authentication_failed")) {
            errorString = getLocalizedString(R.string.error_key_eap_authentication_failed);
        }
        // The dialog gets only the yes-click handler.
        DismissDialogClickListener yesClickHandler = new DismissDialogClickListener(this);
        new DismissDialogCancelListener(this);
        this.errorDialog = new MessageDialog(this, yesClickHandler, errorString, getTypeface());
        // The dialog is created but not shown while the activity is finishing.
        if (!isFinishing()) {
            this.errorDialog.show();
        }
    }

    /**
     * Every view in the list must be an ImageView; all of them get the error circle.
     */
    public final void showPinError(List views) {
        for (int i = 0; i < views.size(); i++) {
            ((ImageView) views.get(i)).setBackgroundDrawable(getResources().getDrawable(R.drawable.my_screenlock_circle_pin_error));
        }
    }

    /**
     * The first size circles are marked selected and the rest default. Example: 4 views and size 2
     * gives indices 0 and 1 selected, 2 and 3 default. Any size of at least the list length
     * selects all.
     */
    public final void showPinProgress(List views, int size) {
        for (int i = 0; i < views.size(); i++) {
            ImageView label = (ImageView) views.get(i);
            if (i < size) {
                label.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_screenlock_circle_pin_select));
            } else {
                label.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_screenlock_circle_pin_default));
            }
        }
    }

    /**
     * Full width, content height, centred in container.
     */
    public static void addViewCentered(RelativeLayout container, View child) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        container.addView(child, params);
    }

    /**
     * Same as addViewCentered but fills container in both directions.
     */
    public static void addViewFilled(RelativeLayout container, View child) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        container.addView(child, params);
    }

    public static TextView findLabel(LinearLayout item) {
        return item.findViewById(R.id.my_item_label);
    }

    public static EditText findEditText(LinearLayout item) {
        return item.findViewById(R.id.my_item_edit);
    }

    public static Spinner findSpinner(LinearLayout item) {
        return item.findViewById(R.id.my_item_spinner);
    }

    public static LockPatternView findPatternView(LinearLayout item) {
        return item.findViewById(R.id.my_item_pattern);
    }

    /**
     * The four PIN circles in order 0 to 3, which matches the indices showPinProgress uses.
     */
    public static List findPinImages(LinearLayout layout) {
        List list = new ArrayList();
        list.add((ImageView) layout.findViewById(R.id.my_item_pin_0));
        list.add((ImageView) layout.findViewById(R.id.my_item_pin_1));
        list.add((ImageView) layout.findViewById(R.id.my_item_pin_2));
        list.add((ImageView) layout.findViewById(R.id.my_item_pin_3));
        return list;
    }

    public static LinearLayout findPinLayout(LinearLayout item) {
        return item.findViewById(R.id.my_item_pin);
    }

    /**
     * The index in the list equals the digit on the button, 0 to 9.
     */
    public static List findPinButtons(LinearLayout layout) {
        List list = new ArrayList();
        list.add((Button) layout.findViewById(R.id.my_button_pin_0));
        list.add((Button) layout.findViewById(R.id.my_button_pin_1));
        list.add((Button) layout.findViewById(R.id.my_button_pin_2));
        list.add((Button) layout.findViewById(R.id.my_button_pin_3));
        list.add((Button) layout.findViewById(R.id.my_button_pin_4));
        list.add((Button) layout.findViewById(R.id.my_button_pin_5));
        list.add((Button) layout.findViewById(R.id.my_button_pin_6));
        list.add((Button) layout.findViewById(R.id.my_button_pin_7));
        list.add((Button) layout.findViewById(R.id.my_button_pin_8));
        list.add((Button) layout.findViewById(R.id.my_button_pin_9));
        return list;
    }

    public static Button findCancelButton(LinearLayout item) {
        return item.findViewById(R.id.my_button_pin_cancel);
    }

    public static Button findDeleteButton(LinearLayout item) {
        return item.findViewById(R.id.my_button_pin_delete);
    }

    /**
     * Rounds to the nearest pixel. Example: 15 dp at density 2.625 is 39.375, plus 0.5 is 39.875,
     * which truncates to 39.
     */
    public final int dpToPx(int dp) {
        return (int) ((((float) dp) * getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Applies the stored language, or on first use picks one from the system locale and stores it.
     * It then re-reads every localized text the activity and its controllers show.
     */
    public final void updateLocale() {
        // A stored KO or EN is applied directly and nothing is written back.
        if (this.vpnManager.getGlobalProps().language == Language.KO) {
            getBaseContext().getResources().updateConfiguration(this.koConfiguration, getBaseContext().getResources().getDisplayMetrics());
        } else if (this.vpnManager.getGlobalProps().language == Language.EN) {
            getBaseContext().getResources().updateConfiguration(this.enConfiguration, getBaseContext().getResources().getDisplayMetrics());
        } else if (!(Resources.getSystem().getConfiguration() == null || Resources.getSystem().getConfiguration().locale == null || Resources.getSystem().getConfiguration().locale.getLanguage() == null || !Resources.getSystem().getConfiguration().locale.getLanguage().toLowerCase().equals("ko"))) {
            // System language "ko" with no stored choice: KO is stored, so later calls take the
            // first branch. A store failure is only printed, and Korean is still applied.
            try {
                GlobalSettings properties = this.vpnManager.getGlobalProps();
                properties.language = Language.KO;
                this.vpnManager.setGlobalProps(properties);
            } catch (VpnMessageException ex) {
                ex.printStackTrace();
            }
            getBaseContext().getResources().updateConfiguration(this.koConfiguration, getBaseContext().getResources().getDisplayMetrics());
        } else {
            // Any other case stores EN and applies English. A store failure is again only printed.
            try {
                GlobalSettings properties = this.vpnManager.getGlobalProps();
                properties.language = Language.EN;
                this.vpnManager.setGlobalProps(properties);
            } catch (VpnMessageException ex) {
                ex.printStackTrace();
            }
            getBaseContext().getResources().updateConfiguration(this.enConfiguration, getBaseContext().getResources().getDisplayMetrics());
        }
        // Dates formatted with the default locale follow the language applied.
        Locale.setDefault(getBaseContext().getResources().getConfiguration().locale);
        // Titles are read again after the configuration change. profileTab and activationTab are
        // not refreshed here.
        this.configTab.title = getLocalizedString(R.string.app_label_config);
        this.dashboardTab.title = getLocalizedString(R.string.app_label_dashboard);
        this.logTab.title = getLocalizedString(R.string.app_label_log);
        this.moreTab.title = getLocalizedString(R.string.app_label_more);
        this.pkiTab.title = getLocalizedString(R.string.app_label_pki);
        this.screenlockConfirmTab.title = getLocalizedString(R.string.app_label_screenlock_confirm);
        this.pinTab.title = getLocalizedString(R.string.app_label_pin);
        this.patternTab.title = getLocalizedString(R.string.app_label_pattern);
        this.appfwTab.title = getLocalizedString(R.string.app_label_appfw);
        this.aboutTab.title = getLocalizedString(R.string.app_label_about);
        this.loginTab.title = getLocalizedString(R.string.login_title);
        // Before any screen is shown, as during onCreate, the config title is used; otherwise the
        // current screen's entry supplies the title.
        if (this.currentScreen != null) {
            Iterator it = this.tabs.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ScreenEntry entry = (ScreenEntry) it.next();
                if (this.currentScreen == entry.screen) {
                    this.titleView.setText(entry.title);
                    break;
                }
            }
        } else {
            this.titleView.setText(this.configTab.title);
        }
        // Menu labels use their own main_tab strings, separate from the screen titles.
        this.configTab.titleView.setText(getLocalizedString(R.string.main_tab_config));
        this.dashboardTab.titleView.setText(getLocalizedString(R.string.main_tab_traffic));
        this.logTab.titleView.setText(getLocalizedString(R.string.main_tab_log));
        this.moreTab.titleView.setText(getLocalizedString(R.string.main_tab_more));
        // Each controller relabels its own views in the new language.
        this.vpnListScreen.refreshAll();
        this.dashboard.updateLabels();
        this.logView.updateEmptyState();
        this.moreMenu.refreshTexts();
        this.pkiController.updateLabels();
        this.pinSetup.updateButtonLabels();
        this.appfwScreen.updateTexts();
        this.profileForm.applyLabels();
        this.appFirewallList.refreshLabels();
    }

    /**
     * Steps MORE to LOG to DASHBOARD to CONFIG. CONFIG does not wrap, unlike navigateForward.
     * Sub-screens return to MORE, and LOGIN, PROFILE and ACTIVATION are left unchanged.
     */
    public final void navigateBackward() {
        switch (this.currentScreen) {
            case SCREENLOCK_CONFIRM:
            case PATTERN:
            case PIN:
            case PKI:
            case ABOUT:
            case APPFW:
                showScreen(Screen.MORE);
                return;
            case DASHBOARD:
                showScreen(Screen.CONFIG);
                return;
            case LOG:
                showScreen(Screen.DASHBOARD);
                return;
            case MORE:
                showScreen(Screen.LOG);
                return;
            default:
                return;
        }
    }

    /**
     * Cycles CONFIG, DASHBOARD, LOG, MORE and wraps from MORE back to CONFIG. Every other screen
     * is left unchanged.
     */
    public final void navigateForward() {
        switch (this.currentScreen) {
            case DASHBOARD:
                showScreen(Screen.LOG);
                return;
            case LOG:
                showScreen(Screen.MORE);
                return;
            case MORE:
                showScreen(Screen.CONFIG);
                return;
            case CONFIG:
                showScreen(Screen.DASHBOARD);
                return;
            default:
                return;
        }
    }

    /**
     * Uses the window token of the given view, so the view must be attached to a window.
     */
    public void hideKeyBoard(View view) {
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
     */
    public void showKeyboard(View view) {
        ((InputMethodManager) getSystemService("input_method")).showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Builds a floating-label edit row. type is an InputType value applied to both edits.
     * maxLength -1 means no limit. inputFilters, when given, apply only to the real edit.
     */
    public final LinearLayout createFloatingEditItem(String title, int type, String value, boolean hideKeyboardOnBlur, int maxLength, InputFilter[] inputFilters, String mask, String delimiter, String allowedChars, String[] blockedTokens) {
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.my_profile_edit_item_float, null, false);
        EditText edit = layout.findViewById(R.id.my_item_edit);
        edit.setTypeface(getTypeface());
        edit.setInputType(type);
        edit.setHintTextColor(Color.GRAY);
        // A second edit, made read-only by removing its key listener, is handed to the mask
        // watcher. Its hint is transparent and its text starts as a single space.
        EditText fakeEdit = layout.findViewById(R.id.my_item_edit_fake);
        fakeEdit.setTypeface(getTypeface());
        fakeEdit.setTextColor(Color.GRAY);
        fakeEdit.setInputType(type);
        fakeEdit.setHintTextColor(Color.TRANSPARENT);
        fakeEdit.setKeyListener(null);
        FloatLabeledEditText fle = layout.findViewById(R.id.my_item_float);
        // -1 leaves the maximum length unset.
        if (maxLength != -1) {
            fle.setMaxLength(maxLength);
        }
        fle.getLabel().setTypeface(getTypeface());
        fle.setHint(title, getTypeface());
        FloatLabeledEditText fakeFle = layout.findViewById(R.id.my_item_float_fake);
        fakeFle.getLabel().setTypeface(getTypeface());
        fakeFle.setHint(title, getTypeface());
        // A null value starts the field empty.
        if (value != null) {
            edit.setText(value);
        } else {
            edit.setText("");
        }
        fakeEdit.setText(" ");
        if (inputFilters != null) {
            edit.setFilters(inputFilters);
        }
        // The mask watcher gets the mask, blocked tokens, the read-only edit, the delimiter and
        // the allowed characters, and is installed through the floating label's text-changed
        // callback.
        fle.setTextChangedCallback(new InputMaskWatcher(this, mask, blockedTokens, fakeEdit, delimiter, allowedChars));
        // When requested, the keyboard is hidden as the field loses focus.
        if (hideKeyboardOnBlur) {
            edit.setOnFocusChangeListener(new FocusHideKeyboardListener(this, edit));
        }
        return layout;
    }

    /**
     * Builds a pattern row: lockType becomes the label text, and listener receives the pattern
     * view's events.
     */
    public final LinearLayout createPatternItem(String lockType, PatternListener listener) {
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        LinearLayout patternItem = (LinearLayout) inflater.inflate(R.layout.my_screenlock_pattern_item, null, false);
        TextView label = patternItem.findViewById(R.id.my_item_label);
        label.setText(lockType);
        label.setTypeface(getTypeface());
        ((LockPatternView) patternItem.findViewById(R.id.my_item_pattern)).setOnPatternListener(listener);
        return patternItem;
    }

    public final LinearLayout createPinItem(String labelText, String hint, TextWatcher watcher) {
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        LinearLayout item = (LinearLayout) inflater.inflate(R.layout.my_screenlock_pin_item, null, false);
        TextView label = item.findViewById(R.id.my_item_label);
        EditText value = item.findViewById(R.id.my_item_edit);
        label.setText(labelText);
        label.setTypeface(getTypeface());
        value.setTypeface(getTypeface());
        // The number class with the number-password variation, so only digits are entered
        // and they are masked.
        value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        value.setText("");
        // hint must not be null; when non-empty, it shows as a white hint in the empty
        // field.
        if (!hint.isEmpty()) {
            value.setHint(hint);
            value.setHintTextColor(Color.WHITE);
        }
        // The watcher is optional; null attaches nothing.
        if (watcher != null) {
            value.addTextChangedListener(watcher);
        }
        return item;
    }

    /**
     * initialValue is an index into values and is selected before the listener is attached.
     */
    public final LinearLayout createSpinnerItem(String labelText, String[] values, int initialValue, AdapterView.OnItemSelectedListener valueListener) {
        LayoutInflater inf = (LayoutInflater) getSystemService("layout_inflater");
        LinearLayout item = (LinearLayout) inf.inflate(R.layout.my_profile_spinner_item, null, false);
        TextView label = item.findViewById(R.id.my_item_label);
        Spinner spinner = item.findViewById(R.id.my_item_spinner);
        label.setText(labelText);
        // The field is used directly; onCreate has already loaded it through getTypeface.
        label.setTypeface(this.typeface);
        spinner.setAdapter(new TextSpinnerAdapter(this, values, getTypeface()));
        spinner.setBackgroundColor(Color.TRANSPARENT);
        spinner.setBackgroundDrawable(null);
        spinner.setSelection(initialValue);
        if (valueListener != null) {
            spinner.setOnItemSelectedListener(valueListener);
        }
        return item;
    }

    /**
     * Works on rows of either kind: a floating edit gets a new hint, and a plain label gets new
     * text. Rows with both are updated twice.
     */
    public final void setItemLabel(LinearLayout item, String labelText) {
        if (item.findViewById(R.id.my_item_float) != null) {
            ((FloatLabeledEditText) item.findViewById(R.id.my_item_float)).setHint(labelText, getTypeface());
        }
        if (item.findViewById(R.id.my_item_label) != null) {
            ((TextView) item.findViewById(R.id.my_item_label)).setText(labelText);
        }
    }

    /**
     * Loaded from assets on first use and cached, so every view shares one Typeface.
     */
    public final Typeface getTypeface() {
        if (this.typeface == null) {
            this.typeface = Typeface.createFromAsset(getAssets(), "OpenSans-Semibold.ttf");
        }
        return this.typeface;
    }

    public final TrafficView getDashboardScreen() {
        return this.dashboard;
    }

    public final MoreMenuController getMoreMenu() {
        return this.moreMenu;
    }

    public final ScreenLockForm getScreenLockForm() {
        return this.screenLockForm;
    }

    public final PinSetupController getPinSetup() {
        return this.pinSetup;
    }

    public final PatternController getPatternSetup() {
        return this.patternSetup;
    }

    public final AppFirewallList getAppFirewallList() {
        return this.appFirewallList;
    }

    public final VpnListScreen getVpnListScreen() {
        return this.vpnListScreen;
    }

    public final FirewallManager getProfileStore() {
        return this.profileStore;
    }

    public final VpnProfileForm getProfileForm() {
        return this.profileForm;
    }

    public final SwipeTouchListener getTouchHandler() {
        return this.touchHandler;
    }

    public final void setTitleText(String title) {
        this.titleView.setText(title);
    }

    public final VpnConfigStore getVpnManager() {
        return this.vpnManager;
    }

    /**
     * Reads from the activity's current resources, so the result follows the language set by
     * updateLocale.
     */
    public final String getLocalizedString(int id) {
        return getResources().getString(id);
    }

    public final Drawable getDeleteIcon() {
        return getResources().getDrawable(R.drawable.btn_del_45);
    }

    /**
     * Builds an EVALUATE license dialog with its prompt, finish and cancel listeners, but does not
     * show it here.
     */
    final void verifyLicenseKey() {
        Log.i("xnvpn", "startVerifyLicenseKey");
        MainFinishClickListener finishListener = new MainFinishClickListener(this);
        this.verifyDialog = new LicenseDialog(this, new ConfigPromptListener(this), finishListener, DialogType.EVALUATE, getTypeface());
        this.verifyDialog.setOnCancelListener(new MainCancelListener(this));
        // With a stored key, the connector verifies it and reports to MainLicenseCheckListener.
        if (this.connector.hasLicenseKey()) {
            this.connector.setLicenseListener(new MainLicenseCheckListener(this));
            this.connector.verifyLicenseKey();
            return;
        }
        // Without a key, an evaluation starts and results go to LicenseCheckListener.
        this.connector.setLicenseListener(new LicenseCheckListener(this));
        this.connector.startEvaluation();
    }
}
