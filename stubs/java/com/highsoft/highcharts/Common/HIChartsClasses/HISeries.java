// Stand-in for the Highcharts Android library: a chart renderer is not rebuilt; these are plain
// option holders with only the members this app calls, written from the app's own calls.
package com.highsoft.highcharts.Common.HIChartsClasses;

import java.util.ArrayList;
import com.highsoft.highcharts.Common.HIColor;

/** Common series options; the app sets data as [epoch millis, value] pairs. */
public class HISeries {

    private String type;

    private String name;

    private HIColor color;

    private Number lineWidth;

    private ArrayList<?> data;

    private HIMarker marker;

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(HIColor color) {
        this.color = color;
    }

    public void setLineWidth(Number lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setData(ArrayList<?> data) {
        this.data = data;
    }

    public void setMarker(HIMarker marker) {
        this.marker = marker;
    }

    public HIMarker getMarker() {
        return marker;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public ArrayList<?> getData() {
        return data;
    }
}
