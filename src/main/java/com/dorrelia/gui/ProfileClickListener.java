/*
 * Click handler shared by a profile row and its edit icon, where the view type decides the action.
 * A row click on a LinearLayout makes the profile active only when the connection is IDLE or
 * ERROR, then refreshes the list and the status. An edit-icon click either hands the profile to
 * connectProfile or falls back to the row behaviour. ProfileViewBinder attaches the instance it
 * receives as row data to these views.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;

/**
 * Custom profile item click listener
 * 
 */
public final class ProfileClickListener implements View.OnClickListener {

    /**
     * Profile key, not set by the constructor; it is compared with the active profile's key and
     * passed to setActiveProfile.
     */
    public String profileName;
    final VpnListScreen owner;

    private MainActivity activity;

    /**
     * Default constructor
     * 
     * @param vpnListScreen
     */
    public ProfileClickListener(VpnListScreen vpnListScreen, MainActivity activity) {
        owner = vpnListScreen;
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View view) {
        if (view instanceof LinearLayout) {
            ConnectionStatus state = activity.getVpnManager().getConnStatus();
            // Switching profiles is refused in any other state, so a row click during CONNECTING
            // or CONNECTED does nothing.
            if (state.state == ConnectionState.IDLE || state.state == ConnectionState.ERROR) {
                activity.getVpnManager().setActiveProfile(profileName);
                activity.getVpnListScreen().refreshList();
                activity.getVpnListScreen().updateStatus();
            }
        } else if (view instanceof ImageView) {
            ConnectionStatus status;
            // ImageViews with other ids fall through without any action.
            if (view.getId() == ResourceHolder.idHolder.profile_edit) {
                // An edit click opens the editor when this row holds the active key;
                // otherwise it acts like a row click and activates the profile if idle.
                if (activity.getVpnManager().getActiveProfile().key.equals(profileName)) {
                    activity.getVpnListScreen().connectProfile(profileName);
                }
                else{
                    status = activity.getVpnManager().getConnStatus();
                    if (status.state == ConnectionState.IDLE || status.state == ConnectionState.ERROR) {
                        activity.getVpnManager().setActiveProfile(profileName);
                        activity.getVpnListScreen().refreshList();
                        activity.getVpnListScreen().updateStatus();
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        // SimpleAdapter passes this string as textRepresentation to ProfileViewBinder.
        return profileName;
    }

}
