/*
 * Input filter that removes every character failing the letter, digit or underscore check from an
 * edit, keeping the others in order.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.dorrelia.api.address.InputValidator;

final class SanitizingInputFilter implements InputFilter {
    final VpnProfileForm host;

    SanitizingInputFilter(final VpnProfileForm host) {
        this.host = host;
    }

    // Drops rejected characters; null keeps the input unchanged.
    @Override
    public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest,
            final int dstart, final int dend) {
        final StringBuilder sb = new StringBuilder(end - start);
        boolean ok = true;
        // Example: source "a-b_c" keeps "ab_c" and sets ok to false, so the shortened text
        // replaces the insertion.
        for (int i = start; i < end; ++i) {
            final char c = source.charAt(i);
            if (InputValidator.isAlnumUnderscoreChar(c)) {
                sb.append(c);
            } else {
                ok = false;
            }
        }
        if (ok) {
            return null;
        }
        if (source instanceof Spanned) {
            final SpannableString sp = new SpannableString(sb);
            // Spans lying in the source range from start to start plus the kept length are copied
            // onto the result from offset 0.
            TextUtils.copySpansFrom((Spanned) source, start, start + sb.length(), null, sp, 0);
            return sp;
        }
        return sb;
    }
}
