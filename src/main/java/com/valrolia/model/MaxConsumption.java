package com.valrolia.model;

import org.json.JSONObject;

/**
 * A maximum consumption block of the tariff distribution ("maxConsumption" and
 * "secondMaxConsumption"). Nothing in the app reads its fields yet, so the server object is kept
 * as it came.
 */
public class MaxConsumption {

    JSONObject maxConsumption;

    public void setMaxConsumptionJSON(JSONObject maxConsumptionJSON) {
        this.maxConsumption = maxConsumptionJSON;
    }
}
