// Stand-in for the Highcharts Android library: a chart renderer is not rebuilt; these are plain
// option holders with only the members this app calls, written from the app's own calls.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HIPlotOptions {

    private HIArea area;

    private HIColumn column;

    public void setArea(HIArea area) {
        this.area = area;
    }

    public HIArea getArea() {
        return area;
    }

    public void setColumn(HIColumn column) {
        this.column = column;
    }
}
