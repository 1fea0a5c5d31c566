package com.valrolia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A maximum consumption block of the tariff distribution ("maxConsumption" and
 * "secondMaxConsumption"). Nothing in the app reads its fields yet, so the server object is kept
 * as it came.
 */
public class MaxConsumption {

    JSONObject maxConsumption;

    public MaxConsumption() {
    }

    /**
     * Keeps a copy of the object, so later changes to the caller's JSON do not show here. A null
     * object clears the stored one.
     */
    public void setMaxConsumptionJSON(JSONObject maxConsumptionJSON) throws JSONException {
        if (maxConsumptionJSON == null)
            this.maxConsumption = null;
        else
            this.maxConsumption = new JSONObject(maxConsumptionJSON.toString());
    }
}
