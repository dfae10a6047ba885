/*
 * Click on the app firewall row: switches the activity to the APPFW screen, then has the app
 * firewall list reload its apps.
 */
package com.dorrelia.gui;

import android.view.View;

final class AppFirewallClickListener implements View.OnClickListener {
    final MoreMenuController menu;

    AppFirewallClickListener(MoreMenuController moreMenuController) {
        this.menu = moreMenuController;
    }

    @Override
    public void onClick(View view) {
        this.menu.activity.showScreen(Screen.APPFW);
        this.menu.activity.getAppFirewallList().reloadApps();
    }
}
