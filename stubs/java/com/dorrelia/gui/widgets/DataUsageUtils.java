// Stand-in for the repackaged data-usage chart library's DataUsageUtils: the text of a date range.
package com.dorrelia.gui.widgets;

import android.content.Context;
import android.text.format.DateUtils;

public final class DataUsageUtils {
    private DataUsageUtils() {
    }

    public static String formatDateRange(Context context, long start, long end) {
        return DateUtils.formatDateRange(context, start, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
