// Stand-in for the Highcharts Android library: a chart renderer is not rebuilt; these are plain
// option holders with only the members this app calls, written from the app's own calls.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HIChart {

    private String zoomType;

    public void setZoomType(String zoomType) {
        this.zoomType = zoomType;
    }
}
