package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.dorrelia.api.address.InputValidator;

/**
 * Input filter for a password field that keeps only the inserted characters
 * InputValidator.isPasswordChar accepts, preserving their order and dropping the rest.
 */
final class PasswordCharInputFilter
        implements InputFilter {
    final VpnProfileForm owner;
    PasswordCharInputFilter(final VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean isvalid = true;
        StringBuilder output = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (InputValidator.isPasswordChar(c))
                output.append(c);
            else
                isvalid = false;
        }
        CharSequence result = null;
        // Returning null lets the framework insert the text unchanged. This happens for any insert
        // with no rejected characters, including an empty one from a deletion.
        if (isvalid)
            return null;
        else if (source instanceof Spanned) {
            SpannableString spannable = new SpannableString(output);
            // Copies spans by position from the source range start to start plus the kept length,
            // so styled input stays spanned after filtering.
            TextUtils.copySpansFrom(
                            (Spanned) source,start,start + output.length(),null,spannable,0);
            result = spannable;
        } else {
            result = output;
        }
        return result;
    }
}
