package com.dorrelia.gui;

final class TrafficChartOffset implements com.dorrelia.gui.widgets.charting.d.e {
    final TrafficView owner;

    TrafficChartOffset(TrafficView owner) {
        this.owner = owner;
    }

    /**
     * The same offset is returned for every data set and view. It does not depend on the values.
     */
    @Override
    public final float a(com.dorrelia.gui.widgets.charting.data.n dataSet, com.dorrelia.gui.widgets.charting.f.f viewReq) {
        return -10.0F;
    }
}
