/*
 * Android passes each edit as source[start, end) and inserts whatever filter returns. The loop
 * copies accepted digits into a builder and clears the flag on any other character, so one
 * rejected character switches the result from null to the filtered copy. The destination arguments
 * are not read, so only the inserted text is checked, not the field's total.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.dorrelia.api.address.InputValidator;

/**
 * Keeps only characters that InputValidator.isDigitChar accepts.
 */
final class IpsecLifetimeInputFilter implements InputFilter {
    final VpnProfileForm owner;

    IpsecLifetimeInputFilter(VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned spanned, int dstart, int dend) {
        CharSequence charSequence = null;
        boolean valid = true;
        StringBuilder filtered = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char character = source.charAt(i);
            if (InputValidator.isDigitChar(character)) {
                filtered.append(character);
            } else {
                valid = false;
            }
        }
        // Returning null keeps the input as typed. Otherwise the filtered text replaces it, so
        // typing "a1b2" inserts "12". Empty input returns null.
        if (!valid) {
            if (source instanceof Spanned) {
                SpannableString sp = new SpannableString(filtered);
                // Copies spans lying in source[start, start + kept length) to the same offsets
                // from 0 in the filtered text.
                TextUtils.copySpansFrom((Spanned) source, start, start + filtered.length(), null, sp, 0);
                charSequence = sp;
            } else {
                charSequence = filtered;
            }
        }
        return charSequence;
    }
}
