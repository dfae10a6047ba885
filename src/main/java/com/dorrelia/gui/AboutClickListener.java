/*
 * Click handler for the About row: asks the activity held by the more-menu controller to switch to
 * the ABOUT screen.
 */
package com.dorrelia.gui;

import android.view.View;

final class AboutClickListener implements View.OnClickListener {
    final MoreMenuController menu;

    AboutClickListener(MoreMenuController moreMenuController) {
        this.menu = moreMenuController;
    }

    @Override
    public final void onClick(View view) {
        menu.activity.showScreen(Screen.ABOUT);
    }
}
