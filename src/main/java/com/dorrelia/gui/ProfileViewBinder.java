/*
 * Binds profile rows for a SimpleAdapter whose row data are ProfileClickListener instances. Text
 * views get the shared typeface and the profile's display name, and the row layout gets the
 * listener as its click handler. The state and edit icons depend on whether the row's key is the
 * active profile's key. Returning true tells SimpleAdapter the view is bound; returning false, for
 * any other data, leaves the default binding.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

/**
 * Binds profile entries to the views of the profile list in the config
 * screen: name, active state and edit button
 * 
 */
public final class ProfileViewBinder implements SimpleAdapter.ViewBinder {
    final VpnListScreen owner;

    /**
     * Default constructor
     * 
     * @param vpnListScreen
     */
    public ProfileViewBinder(VpnListScreen vpnListScreen) {
        owner = vpnListScreen;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.SimpleAdapter.ViewBinder#setViewValue(android.view.View,
     * java.lang.Object, java.lang.String)
     */
    @Override
    public final boolean setViewValue(View view, Object data, String textRepresentation) {

        if (data instanceof ProfileClickListener) {
            final ProfileClickListener profile = (ProfileClickListener) data;

            // Every TextView gets the typeface, but only profile_name gets text; other TextViews
            // still return true, so SimpleAdapter does not set their text.
            if (view instanceof TextView) {
                final TextView text = (TextView) view;

                text.setTypeface(owner.activity.getTypeface());
                if (view.getId() == ResourceHolder.idHolder.profile_name) {

                    // The listener holds the profile key, while the text shown is the profileName
                    // of the VpnProperties stored under that key.
                    text.setText(owner.activity.getVpnManager().getProfile(profile.profileName).profileName);
                }
                return true;
            } else if (view instanceof LinearLayout) {
                final LinearLayout profileLayout = (LinearLayout) view;
                if (view.getId() == ResourceHolder.idHolder.profile_layout) {
                    profileLayout.setOnClickListener(profile);
                }
                return true;
            } else if (view instanceof ImageView) {
                if (view.getId() == ResourceHolder.idHolder.profile_state) {
                    final ImageView profileState = (ImageView) view;

                    if (owner.activity.getVpnManager().getActiveProfile().key.equals(profile.profileName)) {
                        profileState.setBackground(owner.activity.getResources().getDrawable(
                                ResourceHolder.drawableHolder.my_checkbox_checked));
                    } else {
                        profileState.setBackground(owner.activity.getResources().getDrawable(
                                ResourceHolder.drawableHolder.my_checkbox_unchecked));
                    }

                    return true;
                } else if (view.getId() == ResourceHolder.idHolder.profile_edit) {
                    // Only the active row's edit icon gets the click listener and is made visible;
                    // INVISIBLE hides the others while keeping their space in the layout.
                    if (owner.activity.getVpnManager().getActiveProfile().key.equals(profile.profileName)) {
                        view.setOnClickListener(profile);
                        view.setVisibility(View.VISIBLE);
                    }
                    else {
                        view.setVisibility(View.INVISIBLE);
                    }
                    return true;
                }
                // ImageViews with other ids are reported as bound without any change.
                return true;
            }

        }

        return false;
    }
}
