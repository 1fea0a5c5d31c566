// Stand-in for the Highcharts Android library: a chart renderer is not rebuilt; these are plain
// option holders with only the members this app calls, written from the app's own calls.
// HIChartContext hands the callback the property values it asked for, by name.
package com.highsoft.highcharts.Core;

import java.util.HashMap;
import java.util.Map;

public class HIChartContext {

    private final Map<String, Object> properties;

    public HIChartContext(Map<String, Object> properties) {
        this.properties = properties == null ? new HashMap<String, Object>() : new HashMap<String, Object>(properties);
    }

    /** The value of a named property, or null when it was not supplied. */
    public Object getProperty(String name) {
        return properties.get(name);
    }
}
