/*
 * Day and night consumption figures with two tariff values, read from a JSONObject by
 * setDayNightJSON and exposed through getters and setters. All five fields are boxed and stay null
 * until set.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DayNight  implements Parcelable {

    Float totalConsumption;
    Float dayConsumption;
    Float nightConsumption;
    Float normalTariff;
    Float discriminationTariff;

    public Float getTotalConsumption() {
        return totalConsumption;
    }
    public void setTotalConsumption(Float totalConsumption) {
        this.totalConsumption = totalConsumption;
    }
    public Float getDayConsumption() {
        return dayConsumption;
    }
    public void setDayConsumption(Float dayConsumption) {
        this.dayConsumption = dayConsumption;
    }
    public Float getNightConsumption() {
        return nightConsumption;
    }
    public void setNightConsumption(Float nightConsumption) {
        this.nightConsumption = nightConsumption;
    }
    public Float getNormalTariff() {
        return normalTariff;
    }
    public void setNormalTariff(Float normalTariff) {
        this.normalTariff = normalTariff;
    }
    public Float getDiscriminationTariff() {
        return discriminationTariff;
    }
    public void setDiscriminationTariff(Float discriminationTariff) {
        this.discriminationTariff = discriminationTariff;
    }

    /**
     * Keys are read in field order, so parsing stops at the first failure. With totalConsumption
     * 12.5 and dayConsumption "x", only totalConsumption changes and the other four keep their
     * previous values. Android's JSONObject.getString turns a numeric value into its text, so both
     * numbers and numeric strings parse.
     */
    public void setDayNightJSON(JSONObject dayNightJSON) {
        try {
            // A missing key throws JSONException and a null or non-numeric value throws
            // NumberFormatException; both are swallowed and fields assigned before stay set.
            this.totalConsumption = Float.parseFloat(dayNightJSON.getString("totalConsumption"));
            this.dayConsumption = Float.parseFloat(dayNightJSON.getString("dayConsumption"));
            this.nightConsumption = Float.parseFloat(dayNightJSON.getString("nightConsumption"));
            this.normalTariff = Float.parseFloat(dayNightJSON.getString("normalTariff"));
            this.discriminationTariff = Float.parseFloat(dayNightJSON.getString("discriminationTariff"));
        }catch (JSONException | NumberFormatException je){

        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
