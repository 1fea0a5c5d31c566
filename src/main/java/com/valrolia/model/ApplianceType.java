/*
 * Appliance type record read from a JSONObject by setApplianceTypeJSON and written to a map by
 * getApplianceTypeJSON, using the same keys both ways; compareTo sorts it by its order field. The
 * field icon travels under "icon_char" and applianceTypeId under "id".
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApplianceType  implements Parcelable, Comparable<ApplianceType> {

    public String svg;
    public String name;
    public String icon;
    public String applianceTypeId;
    public String description;
    public String color;
    public int order;

    public ApplianceType() {
        super();
    }


    /**
     * Copies all seven fields; each one is a String or int.
     */
    public ApplianceType(ApplianceType applianceType){


        this.svg = applianceType.svg;
        this.name = applianceType.name;
        this.icon = applianceType.icon;
        this.applianceTypeId = applianceType.applianceTypeId;
        this.description = applianceType.description;
        this.order = applianceType.order;
        this.color = applianceType.color;
    }


    /**
     * Ascending by order: order 2 against 5 gives -1 and equal orders give 0, so a stable sort
     * such as Collections.sort keeps equal-order types in their input order.
     */
    @Override
    public int compareTo(ApplianceType another) {

        if (order > another.order) {
            return 1;
        }else if (order < another.order) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Null strings are omitted; order is always put, as 0 if unset.
     */
    public Map<String, Object> getApplianceTypeJSON() {

        Map<String, Object> data = new HashMap<>();

        if(svg!=null){
            data.put("svg",this.svg);
        }

        if(name!=null){
            data.put("name",this.name);
        }

        if(icon!=null){
            data.put("icon_char",this.icon);
        }

        if(applianceTypeId!=null){
            data.put("id",this.applianceTypeId);
        }

        if(description!=null){
            data.put("description",this.description);
        }

        data.put("order",this.order);

        if(color!=null){
            data.put("color",this.color);
        }


        return data;
    }

    /**
     * Missing keys become "", or 0 for order, so a type read without "order" sorts among those
     * whose order is 0.
     */
    public void setApplianceTypeJSON(JSONObject applianceTypeJSONObject) {

        this.svg = applianceTypeJSONObject.optString("svg");
        this.name = applianceTypeJSONObject.optString("name");
        this.icon = applianceTypeJSONObject.optString("icon_char");
        this.applianceTypeId = applianceTypeJSONObject.optString("id");
        this.description = applianceTypeJSONObject.optString("description");
        this.order = applianceTypeJSONObject.optInt("order");
        this.color = applianceTypeJSONObject.optString("color");
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
