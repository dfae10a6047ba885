/*
 * Click handler for the PKI row: asks the activity held by the more-menu controller to switch to
 * the PKI screen.
 */
package com.dorrelia.gui;

import android.view.View;

final class MorePkiClickListener implements View.OnClickListener {
    final MoreMenuController menu;

    MorePkiClickListener(MoreMenuController moreMenuController) {
        this.menu = moreMenuController;
    }

    @Override
    public final void onClick(View view) {
        menu.activity.showScreen(Screen.PKI);
    }
}
