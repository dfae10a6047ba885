/*
 * On a selection, maps the index through vpnTypeFromIndex. It pairs that mode with the auth method
 * currently chosen in authMethodsRow, shows the matching fields, then reapplies the labels.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.AdapterView;

import com.dorrelia.api.model.IkeMode;

final class SelectedAuthModeListener implements AdapterView.OnItemSelectedListener {
    final VpnProfileForm owner;

    SelectedAuthModeListener(VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int index, long id) {
        IkeMode mode = VpnProfileForm.vpnTypeFromIndex(index);
        this.owner.showModeFields(mode, VpnProfileForm.authMethodFromIndex(this.owner.readSpinnerIndex(this.owner.authMethodsRow)));
        this.owner.applyLabels();
    }

    /**
     * An empty selection leaves the form as it is.
     */
    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
