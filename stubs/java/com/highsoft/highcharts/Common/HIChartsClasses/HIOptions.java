// Stand-in for the Highcharts Android library: a chart renderer is not rebuilt; these are plain
// option holders with only the members this app calls, written from the app's own calls.
package com.highsoft.highcharts.Common.HIChartsClasses;

import java.util.ArrayList;

public class HIOptions {

    private HIChart chart;

    private HITime time;

    private HITitle title;

    private ArrayList<HIXAxis> xAxis;

    private ArrayList<HIYAxis> yAxis;

    private HILegend legend;

    private HICredits credits;

    private HIExporting exporting;

    private HIPlotOptions plotOptions;

    private ArrayList<HISeries> series;

    public void setChart(HIChart chart) {
        this.chart = chart;
    }

    public void setTime(HITime time) {
        this.time = time;
    }

    public void setTitle(HITitle title) {
        this.title = title;
    }

    public void setXAxis(ArrayList<HIXAxis> xAxis) {
        this.xAxis = xAxis;
    }

    public void setYAxis(ArrayList<HIYAxis> yAxis) {
        this.yAxis = yAxis;
    }

    public void setLegend(HILegend legend) {
        this.legend = legend;
    }

    public void setCredits(HICredits credits) {
        this.credits = credits;
    }

    public void setExporting(HIExporting exporting) {
        this.exporting = exporting;
    }

    public void setPlotOptions(HIPlotOptions plotOptions) {
        this.plotOptions = plotOptions;
    }

    public void setSeries(ArrayList<HISeries> series) {
        this.series = series;
    }

    public ArrayList<HIXAxis> getXAxis() {
        return xAxis;
    }

    public ArrayList<HIYAxis> getYAxis() {
        return yAxis;
    }

    public ArrayList<HISeries> getSeries() {
        return series;
    }
}
