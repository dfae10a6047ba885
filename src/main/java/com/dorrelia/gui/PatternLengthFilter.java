/*
 * Input filter that rejects, by returning an empty string, any insertion whose result would exceed
 * six characters, and keeps other edits by returning null. Deletions always pass. Any exception
 * while the resulting text is built also drops the insertion.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.Spanned;

final class PatternLengthFilter implements InputFilter
{
    final PatternController controller; 
    PatternLengthFilter(PatternController controller)
    {
        this.controller = controller;
    }

    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        if (end > start)
        {
            try
            {
                String destTxt = dest.toString();

                String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                if (resultingTxt.length() > 6)
                {
                    return "";
                }
            }
            catch (Exception e)
            {
                return "";

            }

        }

        return null;
    }

}
