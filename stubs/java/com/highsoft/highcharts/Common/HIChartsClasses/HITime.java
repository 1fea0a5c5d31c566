// Stand-in for the Highcharts Android library: a chart renderer is not rebuilt; these are plain
// option holders with only the members this app calls, written from the app's own calls.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HITime {

    private Boolean useUTC;

    private String timezone;

    public void setUseUTC(Boolean useUTC) {
        this.useUTC = useUTC;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
