/*
 * Fill formatter for both traffic lines: every data set gets a fill line position of -10, whatever
 * the arguments, so the fill reaches below zero.
 */
package com.dorrelia.gui;

import com.dorrelia.gui.widgets.charting.data.LineDataSet;
import com.dorrelia.gui.widgets.charting.formatter.FillFormatter;
import com.dorrelia.gui.widgets.charting.interfaces.LineDataProvider;

final class TrafficChartOffset implements FillFormatter {
    final TrafficView owner;

    TrafficChartOffset(TrafficView owner) {
        this.owner = owner;
    }

    @Override
    public final float getFillLinePosition(LineDataSet dataSet, LineDataProvider viewReq) {
        return -10.0F;
    }
}
