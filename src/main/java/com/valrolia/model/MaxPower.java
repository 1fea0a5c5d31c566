package com.valrolia.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One maximum power peak: when it happened and its value. Power.setMaxPowerJSON builds these from
 * the "datetime" and "maxValue" keys.
 */
public class MaxPower {

    Long datetime;
    Float value;

    public MaxPower(Long datetime, Float value) {
        this.datetime = datetime;
        this.value = value;
    }

    public Float getValue() {
        return value;
    }

    /**
     * The peak time, which the server gives in seconds, as dd/MM/yyyy HH:mm in the device's zone.
     */
    public String getTimeFormat() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(datetime * 1000L));
    }
}
