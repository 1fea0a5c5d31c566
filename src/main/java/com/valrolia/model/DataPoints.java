package com.valrolia.model;

/**
 * One point of a consumption series: the server's datetime text and the value measured then.
 */
public class DataPoints {

    String datetime;
    Float value;

    public String getDatetime() {
        return datetime;
    }

    public Float getValue() {
        return value;
    }
}
