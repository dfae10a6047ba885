/*
 * When an auth method is selected, maps the index through authMethodFromIndex and shows the fields
 * for that method. It then reapplies the form's labels; clearing the selection does nothing.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.AdapterView;

final class SelectedModeListener implements AdapterView.OnItemSelectedListener {
    final VpnProfileForm owner;

    SelectedModeListener(VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int index, long id) {
        this.owner.showAuthFields(VpnProfileForm.authMethodFromIndex(index));
        this.owner.applyLabels();
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
