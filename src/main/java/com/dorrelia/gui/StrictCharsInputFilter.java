/*
 * Input filter that keeps only characters passing the hostname character check, dropping the rest
 * of each edit.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;

import com.dorrelia.api.address.InputValidator;

final class StrictCharsInputFilter implements InputFilter {
    final VpnProfileForm host;

    StrictCharsInputFilter(final VpnProfileForm host) {
        this.host = host;
    }

    @Override
    public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest,
            final int dstart, final int dend) {
        final StringBuilder sb = new StringBuilder(end - start);
        boolean ok = true;
        for (int i = start; i < end; ++i) {
            final char c = source.charAt(i);
            if (InputValidator.isHostnameChar(c)) {
                sb.append(c);
            } else {
                // Any rejected character clears ok, so the shortened text replaces the edit.
                ok = false;
            }
        }
        if (ok) {
            // Null accepts the source unchanged when every character passed.
            return null;
        }
        if (source instanceof Spanned) {
            // Unlike the sanitizing filter, no spans are copied; a Spanned source gets a plain
            // SpannableString of the kept characters.
            return new SpannableString(sb);
        }
        return sb;
    }
}
