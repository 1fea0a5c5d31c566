/*
 * Models a metering device read from a server JSON record. setDeviceJSON takes identity and
 * firmware fields from a nested "meter" object and the rest from the top level, then builds and
 * sorts the channel list. getDeviceJSON writes a subset of those fields back as a map. The type
 * checks pass meter_type_id to Utils, and getPhaseDescription turns phase_system into a string
 * resource.
 */
package com.valrolia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrolia.mirubee.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Device implements Parcelable {

	public String sid;
	public String descriptionDevice;
	public String phase_system;
	public Integer id;
	public Integer meter_id;
	public String ip;
	public String meter_type_id;
	public String fw;
	public String last_fw_url;
	public String last_fw_md5;
	public Integer building_id;
	public boolean is_mandatory;

	public ArrayList<Channel> channels;

	public Device() {
	}

	/**
	 * The channels list is shared with the source rather than copied, so adding or removing
	 * channels through either object affects both.
	 */
	public Device(Device copy) {
		id = copy.id;
		sid = copy.sid;
		meter_type_id = copy.meter_type_id;
		ip = copy.ip;
		fw = copy.fw;
		last_fw_url = copy.last_fw_url;
		last_fw_md5 = copy.last_fw_md5;
		building_id = copy.building_id;
		meter_id = copy.meter_id;
		descriptionDevice = copy.descriptionDevice;
		channels = copy.channels;
		phase_system = copy.phase_system;
		is_mandatory = copy.is_mandatory;
	}

	/**
	 * Returns the first channel whose main_connection flag is set, in list order, which is sorted
	 * after setDeviceJSON; gives null when channels is null or empty, or when no channel is
	 * flagged.
	 */
	public Channel getMainChannel() {
		if (channels != null) {
			for (Channel c : channels) {
				if (c.main_connection == true) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Only id, sid, meter_type_id, description and phase_system are written, each only when
	 * non-null; ip, firmware, building and channel data are left out.
	 */
	public Map<String, Object> getDeviceJSON() {
		// -- Create object --//
		Map<String, Object> result = new HashMap<String, Object>();

		if (id != null) {
			result.put("id", id);
		}
		if (sid != null) {
			result.put("sid", sid);
		}
		if (meter_type_id != null) {
			result.put("meter_type_id", meter_type_id);
		}
		if (descriptionDevice != null)
			result.put("description", descriptionDevice);

		if (phase_system != null) {
			result.put("phase_system", phase_system);
		}

		return result;
	}

	public void setDeviceJSON(JSONObject deviceJSON) {

		Utils.Escriure("setDeviceJSON : " + deviceJSON.toString());

		JSONObject jsonMeter = deviceJSON.optJSONObject("meter");
		// optInt and optString give 0 or an empty string for missing keys, so after parsing these
		// fields are not null even when the JSON lacks them.
		id = jsonMeter.optInt("id");
		sid = jsonMeter.optString("sid");
		meter_type_id = jsonMeter.optString("meter_type_id");
		ip = jsonMeter.optString("ip");
		fw = jsonMeter.optString("fw");
		last_fw_url = jsonMeter.optString("last_fw_url");
		last_fw_md5 = jsonMeter.optString("last_fw_md5");
		building_id = deviceJSON.optInt("building_id");
		meter_id = deviceJSON.optInt("meter_id");
		descriptionDevice = deviceJSON.optString("description");
		// A fresh list replaces any earlier channels, so a repeat call does not append duplicates;
		// the list stays empty when "channels" is absent.
		channels = new ArrayList();
		is_mandatory = deviceJSON.optBoolean("is_mandatory");
		JSONArray jArrayChannels = deviceJSON.optJSONArray("channels");

		if (jArrayChannels != null) {
			for (int j = 0; j < jArrayChannels.length(); j++) {
				JSONObject jo_inside = jArrayChannels.optJSONObject(j);
				Channel c = new Channel();
				c.setChannelJSON(jo_inside);
				channels.add(c);

			}
			// Sorting uses Channel's natural ordering, which decides which channel getMainChannel
			// finds first when several are flagged.
			Collections.sort(channels);
		}
		phase_system = deviceJSON.optString("phase_system");
	}

    public String getPhaseDescription(Context context) {
        try {
            if (phase_system != null) {
                // For example, a phase_system of "mono" looks up the string resource named
                // "single.mono". When getIdentifier finds nothing it returns 0, getString then
                // throws, and the catch returns an empty string.
                String resourceName = "single." + phase_system;
                int resId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
                return context.getString(resId);
            }
        } catch (Exception e){
            return "";
        }
        return "";
    }

	public boolean isWibeeeDevice(){
		return Utils.isWiBeeeDevice(meter_type_id);
	}

	public boolean isMirubeeV2Device(){
		return Utils.isMiruboxV2(meter_type_id);
	}

	public boolean isMirubeeV2TriDevice(){
		return Utils.isMiruboxV2Tri(meter_type_id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	/**
	 * Android uses CREATOR to rebuild a Device from a Parcel through the protected Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
		public Device createFromParcel(Parcel in) {
			return new Device(in);
		}

		public Device[] newArray(int size) {
			return new Device[size];
		}
	};

	protected Device(Parcel in) {
		Utils.Escriure("setDeviceJSON : " + in.toString());
	}
}
