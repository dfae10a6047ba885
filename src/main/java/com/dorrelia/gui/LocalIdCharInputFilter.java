package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.dorrelia.api.address.InputValidator;

/**
 * Input filter for a local ID field: each inserted character is kept only if
 * InputValidator.isLocalIdChar accepts it. Rejected characters are dropped and the rest are
 * returned in their original order.
 */
final class LocalIdCharInputFilter
        implements InputFilter{
    final VpnProfileForm owner;
    LocalIdCharInputFilter(final VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean isValid;
        isValid = true;
        StringBuilder output = new StringBuilder(end - start);
        CharSequence result = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (InputValidator.isLocalIdChar(c))
                output.append(c);
            else {
                isValid = false;
            }
        }
        // Null accepts the insert as typed. An empty insert, such as a deletion, has nothing to
        // reject and also returns null here.
        if (isValid) {
            return null;
        } else if (source instanceof Spanned) {
            SpannableString spannable = new SpannableString(output);
            // If one of three pasted characters is rejected, two remain, and the spans over the
            // first two source positions are copied onto them by position rather than by which
            // characters survived.
            TextUtils.copySpansFrom(
                    (Spanned) source, start, start + output.length(), null, spannable, 0);
            result = spannable;
        } else {
            result = output;
        }
        return result;
    }
}
