// Stand-in for the Highcharts Android library: a chart renderer is not rebuilt; these are plain
// option holders with only the members this app calls, written from the app's own calls.
package com.highsoft.highcharts.Common.HIChartsClasses;

import java.util.ArrayList;

public class HILang {

    private ArrayList<String> shortMonths;

    private ArrayList<String> months;

    private ArrayList<String> weekdays;

    public void setShortMonths(ArrayList<String> shortMonths) {
        this.shortMonths = shortMonths;
    }

    public void setMonths(ArrayList<String> months) {
        this.months = months;
    }

    public void setWeekdays(ArrayList<String> weekdays) {
        this.weekdays = weekdays;
    }
}
