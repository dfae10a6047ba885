/*
 * Input filter for a username field that keeps only the inserted characters
 * InputValidator.isXauthUsernameChar accepts, in their original order.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.dorrelia.api.address.InputValidator;

final class UsernameCharInputFilter
        implements InputFilter {
    final VpnProfileForm owner;
    UsernameCharInputFilter(final VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean isValid = true;
        StringBuilder output = new StringBuilder(end - start);

        for(int i = start; i < end; ++i) {
            char c = source.charAt(i);
            if(InputValidator.isXauthUsernameChar(c)) {
                output.append(c);
            } else {
                isValid = false;
            }
        }
        // Null accepts the insert unchanged. Deletions arrive as empty inserts and always take
        // this path.
        if (isValid){
            return null;
        } else if (source instanceof Spanned) {
            SpannableString spannable = new SpannableString(output);
            // For spanned input, spans over the first output.length() source positions are copied
            // by position onto the shortened text, so five pasted characters with one rejected
            // keep the spans of the first four positions.
            TextUtils.copySpansFrom(
                    (Spanned) source, start, start + output.length(), null, spannable, 0);
            return spannable;
        } else {
            return output;
        }
    }
}
