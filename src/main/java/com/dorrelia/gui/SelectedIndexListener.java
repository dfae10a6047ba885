/*
 * Reacts to a spinner selection by passing its index to VpnProfileForm.alwaysOnFromIndex; this
 * listener itself sets no field and touches no view.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.AdapterView;

final class SelectedIndexListener implements AdapterView.OnItemSelectedListener {
    final VpnProfileForm owner;

    SelectedIndexListener(VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int index, long id) {
        VpnProfileForm.alwaysOnFromIndex(index);
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
