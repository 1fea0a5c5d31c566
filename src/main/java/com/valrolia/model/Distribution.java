/*
 * Holds one energy distribution entry (device, datastream, element, energy, cost and rating),
 * which the constructor parses from a JSON object. Energy builds a list of these and sets aside
 * special entries by their datastream and element id.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Distribution implements Parcelable {

	Integer deviceId;
	Integer datastream;
	String element_name;
	Integer element_id;
	Float energy;
	Float cost;
	Float rating;

	public Distribution() {
	}

	/**
	 * The marker "-" in deviceId, datastream or rating leaves that field null instead of parsing
	 * it, so callers must null-check those three.
	 */
	public Distribution(JSONObject jsonDistribution) {
		// A JSONException stops parsing at the failing key: that field and every later one stay
		// null, while earlier fields keep their values.
		try {
			if (!jsonDistribution.getString("deviceId").equals("-"))
				deviceId = jsonDistribution.getInt("deviceId");

			if (!jsonDistribution.getString("datastream").equals("-"))
				datastream = jsonDistribution.getInt("datastream");

			// element_id, energy and cost get no "-" check. getString returns numbers as text, so
			// numeric JSON values also go through Float.parseFloat.
			element_id = jsonDistribution.getInt("element_id");
			element_name = jsonDistribution.getString("element_name");
			energy = Float.parseFloat(jsonDistribution.getString("energy"));
			cost = Float.parseFloat(jsonDistribution.getString("cost"));

			if (!jsonDistribution.getString("rating").equals("-"))
				rating = Float.parseFloat(jsonDistribution.getString("rating"));

		} catch (JSONException e) {
		}
	}

	public Integer getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}

	public Integer getDatastream() {
		return datastream;
	}

	public void setDatastream(Integer datastream) {
		this.datastream = datastream;
	}

	public Integer getElement_id() {
		return element_id;
	}

	public void setElement_id(Integer element_id) {
		this.element_id = element_id;
	}

	public String getElement_name() {
		return element_name;
	}

	public void setElement_name(String element_name) {
		this.element_name = element_name;
	}

	public Float getEnergy() {
		return energy;
	}

	public void setEnergy(Float energy) {
		this.energy = energy;
	}

	public Float getCost() {
		return cost;
	}

	public void setCost(Float cost) {
		this.cost = cost;
	}

	public Float getRating() {
		return rating;
	}

	public void setRating(Float rating) {
		this.rating = rating;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
