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
     * The peak time as dd/MM/yyyy HH:mm in the device's zone. The server's datetime may be in
     * seconds or in milliseconds: a value below 1e11 cannot be a millisecond time after 1973, so
     * it is read as seconds. A null datetime gives "".
     */
    public String getTimeFormat() {
        if (datetime == null)
            return "";
        long millis = datetime.longValue();
        if (Math.abs(millis) < 100000000000L)
            millis = millis * 1000L;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        return sdf.format(new Date(millis));
    }
}
