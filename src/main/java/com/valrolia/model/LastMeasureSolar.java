/*
 * Holds the latest solar power reading and its timestamp. Both are read from the first element of
 * the "P" and "time" JSON arrays and written back as a map with the keys P and time.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LastMeasureSolar implements Parcelable {

	public float power;
	public String time;

	public LastMeasureSolar() {
	}

	public LastMeasureSolar(float power, String time) {
		this.power = power;
		this.time = time;
	}

	public Map<String, Object> getLastMeasureJSON() {
		// -- Create object --//
		Map<String, Object> result = new HashMap<String, Object>();

		result.put("P", power);
		if (time != null)
			result.put("time", time);

		return result;
	}

	public void setLastMeasureJSON(JSONObject lastMeasureJSON) {
		// A JSONException from the time read is printed and leaves time unchanged, while power has
		// already been set by then.
		try {
			if (lastMeasureJSON.optJSONArray("P") != null
					&& lastMeasureJSON.optJSONArray("P").length() > 0) {
				power = MyGetFloat(lastMeasureJSON, "P");
			} else {
				// Unlike LastMeasure, a missing or empty power array is stored as 0, not -999.
				power = 0;
			}

			if (lastMeasureJSON.optJSONArray("time") != null) {
				time = (String) lastMeasureJSON.optJSONArray("time").get(
						0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


    /**
     * Uses the same Double-then-Integer fallback as LastMeasure: an integer such as 3 is taken by
     * the second cast, and an empty array gives 0.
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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
