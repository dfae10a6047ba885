/*
 * Saves the app firewall switch: each change sets appFirewallEnabled to the new checked state in
 * the global settings, saves them, and re-syncs the switch from the stored value. If saving
 * throws, the error is only printed and the switch keeps the position the user gave it.
 */
package com.dorrelia.gui;

import android.widget.CompoundButton;

import com.dorrelia.api.VpnMessageException;
import com.dorrelia.api.model.GlobalSettings;

final class AppFirewallCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final MoreMenuController menu;

    AppFirewallCheckedListener(MoreMenuController moreMenuController) {
        this.menu = moreMenuController;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        GlobalSettings globalProps = this.menu.apiClient.getGlobalProps();
        globalProps.appFirewallEnabled = checked;

        try {
            this.menu.apiClient.setGlobalProps(globalProps);
            this.menu.syncAppFirewallSwitch();
        } catch (VpnMessageException e) {
            e.printStackTrace();
        }

    }
}
