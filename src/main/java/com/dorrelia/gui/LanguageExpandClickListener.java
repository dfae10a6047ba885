/*
 * Toggles whether the language submenu is open: it flips openLanguage in the global settings,
 * saves them, and then has the controller show or hide the submenu to match.
 */
package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.api.VpnMessageException;
import com.dorrelia.api.model.GlobalSettings;

final class LanguageExpandClickListener implements View.OnClickListener {
    final MoreMenuController menu;

    LanguageExpandClickListener(MoreMenuController moreMenuController) {
        this.menu = moreMenuController;
    }

    @Override
    public final void onClick(View view) {
        GlobalSettings globalProps = this.menu.apiClient.getGlobalProps();
        // Both branches differ only in the new value. If saving throws, the error is printed and
        // the section is left as it was, so a closed section stays closed.
        if (globalProps.openLanguage) {
            globalProps.openLanguage = false;
            try {
                this.menu.apiClient.setGlobalProps(globalProps);
                this.menu.updateLanguageSection();
            } catch (VpnMessageException e) {
                e.printStackTrace();
            }
        } else {
            globalProps.openLanguage = true;
            try {
                this.menu.apiClient.setGlobalProps(globalProps);
                this.menu.updateLanguageSection();
            } catch (VpnMessageException e) {
                e.printStackTrace();
            }
        }
    }
}
