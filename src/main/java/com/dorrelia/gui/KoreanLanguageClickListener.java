/*
 * Selects Korean: sets the language to KO in the global settings and saves them, then refreshes
 * the language check icons and has the activity apply the new locale; neither refresh runs if
 * saving throws.
 */
package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.api.VpnMessageException;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.Language;

final class KoreanLanguageClickListener implements View.OnClickListener {
    final MoreMenuController menu;

    KoreanLanguageClickListener(MoreMenuController moreMenuController) {
        this.menu = moreMenuController;
    }

    @Override
    public final void onClick(View view) {
        GlobalSettings globalProps = this.menu.apiClient.getGlobalProps();
        globalProps.language = Language.KO;
        try {
            this.menu.apiClient.setGlobalProps(globalProps);
            this.menu.updateLanguageIcons();
            this.menu.activity.updateLocale();
        } catch (VpnMessageException e) {
            e.printStackTrace();
        }
    }
}
