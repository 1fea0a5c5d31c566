package com.valrolia.model;

/**
 * Power of one month for the monthly bar chart. Power.setMonthPowerJSON builds these from the
 * "month", "name" and "y" keys.
 */
public class MonthPower {

    String month;
    String name;
    Float value;

    public MonthPower(String month, String name, Float value) {
        this.month = month;
        this.name = name;
        this.value = value;
    }

    public Float getValue() {
        return value;
    }

    /**
     * Label shown under the month's bar: the month name sent by the server.
     */
    public String getComplete_month() {
        return name;
    }
}
