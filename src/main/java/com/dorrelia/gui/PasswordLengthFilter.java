/*
 * Caps the dialog's password at 50 characters. It builds the text an edit would produce and
 * returns an empty string to drop the insertion if that text is too long; returning null keeps the
 * edit. Deletions, where end equals start, always pass.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.Spanned;

final class PasswordLengthFilter implements InputFilter
{
    final PasswordDialog dialog;    
    PasswordLengthFilter(PasswordDialog dialog)
    {
        this.dialog = dialog;
    }
    
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        if (end > start)
        {
            String destTxt = dest.toString();
           
            // For example, pasting 2 characters into 49 gives 51, so the whole paste is dropped
            // rather than cut to fit.
            String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
            if (resultingTxt.length() > 50)
            {
                return "";
            }
        }

        return null;
    }
}
