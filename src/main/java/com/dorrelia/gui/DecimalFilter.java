/*
 * Input filter that lets only digits and dots into a text field and drops every other character
 * from each inserted run of text.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;

final class DecimalFilter
        implements InputFilter {

    final VpnProfileForm owner;
    DecimalFilter(VpnProfileForm owner) {
        this.owner = owner;
    }
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean isvalid = true;
        StringBuilder output = new StringBuilder(end - start);
        CharSequence result = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c) || (c == '.')) {
                output.append(c);
            } else {
                isvalid = false;
            }
        }
        // Null tells the framework to keep the insert as typed, and an empty insert such as a
        // deletion also lands here. Otherwise typing "3,5" yields "35". Each character is checked
        // on its own, so "1..2" passes.
        if (isvalid) {
            return null;
        } else {
            result = source instanceof Spanned ?
                    new SpannableString(output) : output;
        }
        return result;
    }
}
