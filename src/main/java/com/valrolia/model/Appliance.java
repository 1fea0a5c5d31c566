/*
 * Appliance record that moves between JSON and a key-value map: setApplianceJSON fills the public
 * fields from a JSONObject and getApplianceJSON builds a map under the same keys. The field
 * applicanceTypeId travels under the key "appliance_type_id" and applianceId under "id".
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Appliance  implements Parcelable {

    public String building_id;
    public String name;
    public String applicanceTypeId;
    public int applianceId;
    public int year;
    public String model;
    public String phase_system;

    public Appliance() {
        super();
    }

    /**
     * Copies field by field; every field is a String or int, so the copy shares no mutable state
     * with the source.
     */
    public Appliance(Appliance appliance){
        this.building_id = appliance.building_id;
        this.name = appliance.name;
        this.applicanceTypeId = appliance.applicanceTypeId;
        this.applianceId = appliance.applianceId;
        this.year = appliance.year;
        this.model = appliance.model;
        this.phase_system = appliance.phase_system;
    }

    /**
     * Null strings are left out of the map, while id and year are always put, as 0 when never set.
     */
    public Map<String, Object> getApplianceJSON() {

        Map<String, Object> data = new HashMap<>();

        if(building_id!=null){
            data.put("building_id",this.building_id);
        }
        if(name!=null){
            data.put("name",this.name);
        }
        if(applicanceTypeId!=null){
            data.put("appliance_type_id",this.applicanceTypeId);
        }
        data.put("id",this.applianceId);
        data.put("year",this.year);
        if(model!=null){
            data.put("model",this.model);
        }
        if(phase_system!=null){
            data.put("phase_system",this.phase_system);
        }


        return data;
    }

    /**
     * optString yields "" and optInt 0 for missing keys, so after this call no string field is
     * null and getApplianceJSON emits every key.
     */
    public void setApplianceJSON(JSONObject applianceJSONObject) {

        this.building_id =  applianceJSONObject.optString("building_id");
        this.name =  applianceJSONObject.optString("name");
        this.applicanceTypeId =  applianceJSONObject.optString("appliance_type_id");
        this.applianceId =  applianceJSONObject.optInt("id");
        this.year =  applianceJSONObject.optInt("year");
        this.model =  applianceJSONObject.optString("model");
        this.phase_system =  applianceJSONObject.optString("phase_system");

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }


}
