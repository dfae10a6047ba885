package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.dorrelia.api.address.InputValidator;

/**
 * Input filter for a preshared key field that applies the same character rule as the password
 * filter, InputValidator.isPasswordChar, and strips any inserted character it rejects.
 */
final class PresharedKeyCharInputFilter
        implements InputFilter{

    final VpnProfileForm owner;

    PresharedKeyCharInputFilter(final VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean isValid = true;
        StringBuilder output = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (InputValidator.isPasswordChar(c))
                output.append(c);
            else
                isValid = false;
        }
        // Null keeps the insert as typed, both when every character passes and when the insert is
        // empty.
        if (isValid) {
            return null;
        } else if (source instanceof Spanned) {
            SpannableString spannable = new SpannableString(output);
            // Spans from the first output.length() source positions are carried over by position,
            // so an edited spanned insert keeps its styling.
            TextUtils.copySpansFrom(
                    (Spanned) source, start, start + output.length(), null, spannable, 0);
            return spannable;
        } else {
            return output;
        }
    }


}
