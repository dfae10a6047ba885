/*
 * Input filter for a DNS server field: each inserted character is kept only if
 * InputValidator.isDotOrDigitChar accepts it, and the insert is rebuilt without the rejected ones.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.dorrelia.api.address.InputValidator;

final class DnsServerCharInputFilter
        implements InputFilter {
    final VpnProfileForm owner;

    DnsServerCharInputFilter(final VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean isvalid = true;
        StringBuilder output = new StringBuilder(end - start);
        CharSequence result = null;
        for (int i = start; i < end; i++) {
            if (InputValidator.isDotOrDigitChar(source.charAt(i))) {
                output.append(source.charAt(i));
            } else {
                isvalid = false;
            }
        }
        // Null keeps the insert unchanged, which covers an all-valid insert and an empty one such
        // as a deletion.
        if (isvalid) {
            return null;
        } else if (source instanceof Spanned) {
            SpannableString spannable = new SpannableString(output);
            // Spans are copied by position from the first output.length() source characters onto
            // the shorter filtered text, so spanned input keeps its styling.
            TextUtils.copySpansFrom(
                    (Spanned) source, start, start + output.length(), null, spannable, 0);
            result = spannable;
        } else {
            result = output;
        }
        return result;
    }
}
