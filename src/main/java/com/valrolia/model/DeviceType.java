/*
 * Describes a meter model. setDeviceTypeJSON fills it from a server JSON object, and
 * getDeviceTypeJSON turns it back into a key/value map in which type_id travels under the key
 * "id". The copy constructor duplicates each field by plain assignment.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceType implements Parcelable {

	public String model;
	public String type_id;
	public Integer num_channels;
	public String brand;
	public boolean calibration;
	public boolean legacy;
	public String icon_char;
	public String ac_type;
	public boolean phase_order;
	public String wifi_configuration;

	public DeviceType() {
	}

	public DeviceType(DeviceType copy) {
		model = copy.model;
		type_id = copy.type_id;
		num_channels = copy.num_channels;
		brand = copy.brand;
		calibration = copy.calibration;
		legacy = copy.legacy;
		icon_char = copy.icon_char;
		ac_type = copy.ac_type;
		phase_order = copy.phase_order;
		wifi_configuration = copy.wifi_configuration;
	}

	/**
	 * String and Integer fields are written only when non-null, while calibration, legacy and
	 * phase_order are always written because primitives cannot be null.
	 */
	public Map<String, Object> getDeviceTypeJSON() {
		Map<String, Object> result = new HashMap<>();

		if (model != null) {
			result.put("model", model);
		}

		if (type_id != null) {
			result.put("id", type_id);
		}

		if (num_channels != null) {
			result.put("num_channels", num_channels);
		}

		if (brand != null) {
			result.put("brand", brand);
		}

		result.put("calibration", calibration);
		result.put("legacy", legacy);

		if (icon_char != null) {
			result.put("icon_char", icon_char);
		}

		if (ac_type != null) {
			result.put("ac_type", ac_type);
		}

		result.put("phase_order", phase_order);

		if (wifi_configuration != null) {
			result.put("wifi_configuration", wifi_configuration);
		}

		return result;
	}

	public void setDeviceTypeJSON(JSONObject jsonDeviceType) {
		// Missing keys become an empty string, 0 or false rather than null, so a later
		// getDeviceTypeJSON writes every key.
		model = jsonDeviceType.optString("model");
		type_id = jsonDeviceType.optString("id");
		num_channels = jsonDeviceType.optInt("num_channels");
		brand = jsonDeviceType.optString("brand");
		calibration = jsonDeviceType.optBoolean("calibration");
		legacy = jsonDeviceType.optBoolean("legacy");
		icon_char = jsonDeviceType.optString("icon_char");
		ac_type = jsonDeviceType.optString("ac_type");
		phase_order = jsonDeviceType.optBoolean("phase_order");
		wifi_configuration = jsonDeviceType.optString("wifi_configuration");
	}

	public boolean isWiBeeeDevice(){
		// Matches the exact, case-sensitive value "smilics" of wifi_configuration.
		return wifi_configuration.equals("smilics");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
