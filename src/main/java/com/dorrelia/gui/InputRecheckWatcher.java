/*
 * Text watcher that asks the host form to recompute its save button after each edit to a watched
 * field; the before and during callbacks do nothing.
 */
package com.dorrelia.gui;

import android.text.Editable;
import android.text.TextWatcher;

final class InputRecheckWatcher implements TextWatcher {
    final VpnProfileForm host;

    InputRecheckWatcher(final VpnProfileForm host) {
        this.host = host;
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        // Runs after the text has changed, so the host reads the new value.
        this.host.updateSaveButton();
    }
}
