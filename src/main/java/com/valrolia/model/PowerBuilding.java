package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PowerBuilding implements Parcelable {


    public float cost;
    public float costOverLimit;
    public float powerLimit;
    public String powerLimitMessage;

    public PowerBuilding(float cost, float costLimit, float powerLimit, String PowerLimitMessage) {

        this.cost = cost;
        this.costOverLimit = costLimit;
        this.powerLimit = powerLimit;
        this.powerLimitMessage = PowerLimitMessage;
    }

    public PowerBuilding() {
    }


    /**
     * Keys match those read by setPowerBuildingJSON. power_limit_message is left out when null.
     */
    public Map<String, Object> getPowerBuildingJSON() {
        Map<String, Object> result = new HashMap<>();
        result.put("cost_kWh", cost);
        result.put("cost_kWh_power_over_limit", costOverLimit);
        result.put("power_limit_kW", powerLimit / 1000);
        if (powerLimitMessage != null)
            result.put("power_limit_message", powerLimitMessage);
        return result;
    }

    /**
     * A numeric field changes only when its key is present. powerLimitMessage is always replaced
     * and becomes null when the key is absent or null.
     */
    public void setPowerBuildingJSON(JSONObject powerBuildingJsonOBJ) {
        if (powerBuildingJsonOBJ.opt("cost_kWh") != null)
            cost = MyGetFloat(powerBuildingJsonOBJ, "cost_kWh");
        if (powerBuildingJsonOBJ.opt("cost_kWh_power_over_limit") != null)
            costOverLimit = MyGetFloat(powerBuildingJsonOBJ, "cost_kWh_power_over_limit");
        if (powerBuildingJsonOBJ.opt("power_limit_kW") != null)
            powerLimit = MyGetFloat(powerBuildingJsonOBJ, "power_limit_kW") * 1000;
        powerLimitMessage = powerBuildingJsonOBJ.isNull("power_limit_message") ? null : powerBuildingJsonOBJ.optString("power_limit_message");

    }

    // Reads the value as a double, falling back to an int, or 0 if neither fits
    private static float MyGetFloat(JSONObject json, String key) {
        float retorno;
        try {
            // Unboxing needs a Double here. An Integer value fails this cast and is read by the
            // int branch, so 5 gives 5f. A Long or a numeric string gives 0.
            retorno = (float) (double) json.opt(key);
        } catch (Exception e) {
            try {
                retorno = (int) json.opt(key);
            } catch (Exception e2) {
                retorno = 0;
            }

        }
        return retorno;


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
