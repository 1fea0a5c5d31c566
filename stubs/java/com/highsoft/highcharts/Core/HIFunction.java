// Stand-in for the Highcharts Android library: a chart renderer is not rebuilt; these are plain
// option holders with only the members this app calls, written from the app's own calls.
// HIFunction keeps the consumer; nothing calls it here but the tests, which stand in for the
// renderer reporting a zoom.
package com.highsoft.highcharts.Core;

public class HIFunction {

    private final HIConsumer<HIChartContext> consumer;

    public HIFunction(HIConsumer<HIChartContext> consumer, String[] properties) {
        this.consumer = consumer;
    }

    public HIConsumer<HIChartContext> getConsumer() {
        return consumer;
    }
}
