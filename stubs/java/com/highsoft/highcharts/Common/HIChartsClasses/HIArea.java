// Stand-in for the Highcharts Android library: a chart renderer is not rebuilt; these are plain
// option holders with only the members this app calls, written from the app's own calls.
package com.highsoft.highcharts.Common.HIChartsClasses;

import com.highsoft.highcharts.Common.HIColor;

public class HIArea extends HISeries {

    private HIColor fillColor;

    private HIStates states;

    public void setFillColor(HIColor fillColor) {
        this.fillColor = fillColor;
    }

    public void setStates(HIStates states) {
        this.states = states;
    }
}
