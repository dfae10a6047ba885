/*
 * Input filter that caps PIN entry at four characters by building the text each edit would
 * produce.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.Spanned;

final class PinLengthInputFilter implements InputFilter {
    final ScreenLockForm form;

    PinLengthInputFilter(final ScreenLockForm form) {
        this.form = form;
    }

    // Rejects edits that would make the PIN longer than four characters.
    @Override
    public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest,
            final int dstart, final int dend) {
        // An empty source range is a deletion, which always passes, so the PIN can be shortened.
        if (end > start) {
            try {
                final String target = dest.toString();
                // Example: dest "123" with "45" inserted at 3..3 gives "12345", length 5, so the
                // edit is dropped; any exception while building also drops it.
                final String result = String.valueOf(target.substring(0, dstart)) + source.subSequence(start, end) + target.substring(dend);
                if (result.length() > 4) {
                    return "";
                }
            } catch (Exception e) {
                return "";
            }
        }
        return null;
    }
}
