package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LastMeasure implements Parcelable {

	public float power;
	public float reactivePower;
	public float intensity;
	public float voltage;
	public int direction;
	public String time;

	public LastMeasure() {
	}

	public LastMeasure(float power, float reactivePower, float intensity,
			float voltage, String time, int direction) {
		this.power = power;
		this.reactivePower = reactivePower;
		this.intensity = intensity;
		this.voltage = voltage;
		this.time = time;
		this.direction = direction;
	}

	public Map<String, Object> getLastMeasureJSON() {
		// -- Create object --//
		Map<String, Object> result = new HashMap<String, Object>();

		result.put("P", power);
		result.put("Q", reactivePower);
		if (time != null)
			result.put("time", time);
		result.put("I", intensity);
		result.put("V", voltage);
		result.put("direction", direction);

		return result;
	}

	public void setLastMeasureJSON(JSONObject lastMeasureJSON) {
		if (lastMeasureJSON.optJSONArray("P") != null
				&& lastMeasureJSON.optJSONArray("P").length() > 0) {
			power = MyGetFloat(lastMeasureJSON, "P");
		} else {
			// -999 marks a missing or empty power array, which sets it apart from a real reading
			// of 0.
			power = -999;
		}

		if (lastMeasureJSON.optJSONArray("Q") != null) {
			// Unlike P, these keys only need the array to exist; with an empty array, get(0)
			// throws inside the helper and the value read becomes 0.
			reactivePower = MyGetFloat(lastMeasureJSON, "Q");
		}

		if (lastMeasureJSON.optJSONArray("time") != null) {
			try {
				time = (String) lastMeasureJSON.optJSONArray("time").get(
						0);
			} catch (JSONException e) {

			}

		}

		if (lastMeasureJSON.optJSONArray("I") != null) {
			intensity = MyGetFloat(lastMeasureJSON, "I");
		}

		if (lastMeasureJSON.optJSONArray("V") != null) {
			voltage = MyGetFloat(lastMeasureJSON, "V");
		}

		if (lastMeasureJSON.optJSONArray("direction") != null) {
			direction = MyGetInt(lastMeasureJSON, "direction");
		}
	}


    /**
     * Reads element 0 as a Double and, if that cast fails, retries it as an Integer, so 1.5 and 2
     * in the JSON give 1.5f and 2f; an empty array gives 0.
     */
    private static float MyGetFloat(JSONObject jo, String key) {
        float finalVal = 0;
        try {
            finalVal = (float) ((Double) jo.optJSONArray(key).get(0)).doubleValue();
        } catch (Exception e) {
            try {
                finalVal = ((Integer) jo.optJSONArray(key).get(0)).intValue();
            } catch (JSONException ex) {

            }
        }
        return finalVal;
    }

    /**
     * Both attempts read element 0 as an Integer; an empty array gives 0.
     */
    private static int MyGetInt(JSONObject jo, String key) {
        int finalVal = 0;
        try {
            finalVal = ((Integer) jo.optJSONArray(key).get(0)).intValue();
        } catch (Exception e) {
            try {
                finalVal = ((Integer) jo.optJSONArray(key).get(0)).intValue();
            } catch (JSONException ex) {

            }
        }
        return finalVal;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
