package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.dorrelia.api.address.InputValidator;

/**
 * Input filter for a remote address field: each inserted character must pass
 * InputValidator.isRemoteAddressChar, and the insert is rebuilt from the characters that pass.
 */
final class RemoteAddressCharInputFilter
        implements InputFilter {
    final VpnProfileForm owner;
    RemoteAddressCharInputFilter(final VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean isvalid = true;
        StringBuilder output = new StringBuilder(end - start);
        CharSequence result = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (InputValidator.isRemoteAddressChar(c))
                output.append(c);
            else
                isvalid = false;
        }
        // Null tells the framework to keep the insert unchanged. An empty insert, such as a
        // deletion, passes trivially and also returns null.
        if (isvalid)
            return null;
        else if (source instanceof Spanned) {
            SpannableString spannable = new SpannableString(output);
            // If the source is spanned, its spans over the first output.length() positions are
            // copied by position onto the filtered text instead of being lost.
            TextUtils.copySpansFrom(
                            (Spanned) source, start, start + output.length(), null, spannable,0);
            result = spannable;
        } else {
            result = output;
        }
        return result;
    }
}
