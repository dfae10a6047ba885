/*
 * Fills the About screen's text views from the running app: it picks the premium or trial app name
 * by license type, splits the installed package's version name into a version and a revision, and
 * shows a remaining-days message for trial licenses. The constructor only caches collaborators
 * from MainActivity. initViews looks up and styles the views and then calls updateTexts.
 * updateTexts relies on the view fields that initViews assigns, so it must not run first, but it
 * can be called again later to refresh the same views.
 */
package com.dorrelia.gui;

import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.TextView;

import com.dorrelia.api.ConnectionService;
import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.model.LicenseStatus;
import com.dorrelia.api.model.LicenseType;
import com.dorrelia.xnmvpntrial.R;

/**
 * Handles and updates About screen
 * 
 */
public final class AboutScreen {
	/**
	 * Owning activity that supplies the views, the typeface, the localized strings and the package
	 * manager used below.
	 */
	private MainActivity mainActivity;
	private VpnConfigStore vpnManager;
    private FirewallManager firewallManager;

    private TextView appNameView;
    private TextView versionTitleView;
    private TextView versionMessageView;
    private TextView revisionTitleView;
    private TextView revisionMessageView;
    private TextView copyrightView;
    private TextView expiredView;

    /**
     * Default constructor
     * 
     * @param activity
     */
    public AboutScreen(MainActivity activity) {
        mainActivity = activity;
        vpnManager = mainActivity.getVpnManager();
        firewallManager = mainActivity.getProfileStore();
    }

    /**
     * Initialize text fields
     */
    public final void initViews() {
        // Each view is looked up in the activity's current layout and given the activity's shared
        // typeface; expiredView alone keeps its default typeface.
        appNameView = mainActivity.findViewById(R.id.appname_message);
        appNameView.setTypeface(mainActivity.getTypeface());

        versionTitleView = mainActivity.findViewById(R.id.version_title);
        versionTitleView.setTypeface(mainActivity.getTypeface());
        versionMessageView = mainActivity.findViewById(R.id.version_message);
        versionMessageView.setTypeface(mainActivity.getTypeface());

        revisionTitleView = mainActivity.findViewById(R.id.revision_title);
        revisionTitleView.setTypeface(mainActivity.getTypeface());
        revisionMessageView = mainActivity.findViewById(R.id.revision_message);
        revisionMessageView.setTypeface(mainActivity.getTypeface());

        copyrightView = mainActivity.findViewById(R.id.copyright_message);
        copyrightView.setTypeface(mainActivity.getTypeface());

        expiredView = mainActivity.findViewById(R.id.expired_message);

        updateTexts();
    }

    /**
     * Update text fields
     */
    public final void updateTexts() {
        // The license status is read from the ConnectionService singleton, not from the cached
        // vpnManager.
        ConnectionService manager = ConnectionService.getInstance(mainActivity.getApplicationContext());
        if (manager.getLicenseStatus().type == LicenseType.PREMIUM) {
            appNameView.setText(mainActivity.getLocalizedString(R.string.app_name_premium));
        } else {
            appNameView.setText(mainActivity.getLocalizedString(R.string.app_name_trial));
        }

        String version = "";
        String revision = "";
        try {
            version = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(),
                    PackageManager.GET_META_DATA).versionName;
            // split takes a regular expression, so the separator is any character followed by 'r':
            // versionName "2.3.r45" first matches at ".r" and gives "2.3" as version and "45" as
            // revision.
            String[] rever = version.split(".r");
            version = rever[0];
            revision = rever[1];


        } catch (PackageManager.NameNotFoundException e) {
            // On this path version and revision keep their empty defaults, so both message views
            // are set to empty text.
            Log.e("xnvpn", "Name not found:" + e.getMessage());
        }
        versionTitleView.setText(mainActivity.getLocalizedString(R.string.version));
        revisionTitleView.setText(mainActivity.getLocalizedString(R.string.revision));
        versionMessageView.setText(version);
        revisionMessageView.setText(revision);

        copyrightView.setText("@" + mainActivity.getLocalizedString(R.string.action_about_copyright));
        LicenseStatus status = manager.getLicenseStatus();
        if (status.type == LicenseType.TRIAL) {
            // Only a TRIAL license sets this view; for other types it keeps whatever text it
            // already had. With daysLeft 5 the text is message_1 + " " + "5" + message_2, with no
            // space added before the second part.
            expiredView.setText(mainActivity.getLocalizedString(R.string.expired_message_1) + " "
                    + status.daysLeft + mainActivity.getLocalizedString(R.string.expired_message_2));
        }
    }
}
