// Stand-in for the Highcharts Android library: a chart renderer is not rebuilt; these are plain
// option holders with only the members this app calls, written from the app's own calls.
package com.highsoft.highcharts.Common.HIChartsClasses;

import com.highsoft.highcharts.Core.HIFunction;

public class HIEvents {

    private HIFunction afterSetExtremes;

    public void setAfterSetExtremes(HIFunction afterSetExtremes) {
        this.afterSetExtremes = afterSetExtremes;
    }

    public HIFunction getAfterSetExtremes() {
        return afterSetExtremes;
    }
}
