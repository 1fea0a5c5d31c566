/*
 * Holds a power report made of two series, maximum-power readings and monthly values, plus a text
 * message. Each series can be set directly or parsed from a JSON array. Each JSON setter replaces
 * its list with a new one before filling it.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Power implements Parcelable {

    ArrayList<MaxPower> maxPower;

    ArrayList<MonthPower> monthPower;

    String message;

    public Power() {
    }

    public ArrayList<MaxPower> getMaxPower() {
        return maxPower;
    }

    public void setMaxPower(ArrayList<MaxPower> maxPower) {
        this.maxPower = maxPower;
    }

    /**
     * Always starts from a fresh empty list, so earlier entries are dropped even when the array is
     * empty. On a JSONException, such as a missing datetime or maxValue key, the loop stops and
     * the list keeps only the readings parsed before it.
     */
    public void setMaxPowerJSON(JSONArray maxPower) {
        this.maxPower = new ArrayList<>();
        try {
            for (int i = 0; i < maxPower.length(); i++) {
                JSONObject jsonObject = maxPower.getJSONObject(i);
                // maxValue is read as a string and then parsed, so the JSON value may be a number
                // or numeric text, e.g. "12.5" gives 12.5f.
                MaxPower power=new MaxPower(
                jsonObject.getLong("datetime"),
                Float.parseFloat(jsonObject.getString("maxValue")));
                this.maxPower.add(power);
            }
        } catch (JSONException e) {

        }
    }

    public ArrayList<MonthPower> getMonthPower() {
        return monthPower;
    }

    public void setMonthPower(ArrayList<MonthPower> monthPower) {
        this.monthPower = monthPower;
    }

    public void setMonthPowerJSON(JSONArray monthPower) {
        this.monthPower = new ArrayList<>();
        try {
            for (int i = 0; i < monthPower.length(); i++) {
                JSONObject jsonObject = monthPower.getJSONObject(i);
                // The y value is read as a string and parsed like maxValue above, while month and
                // name are kept as text.
                MonthPower power=new MonthPower(
                        jsonObject.getString("month"),
                        jsonObject.getString("name"),
                        Float.parseFloat(jsonObject.getString("y")));
                this.monthPower.add(power);
            }
        } catch (JSONException e) {

        }
    }

    public String getMessage() {
        // Each escaped double line break becomes one newline, so "a&lt;br /&gt;&lt;br /&gt;b"
        // gives "a\nb". The pattern holds no regex metacharacters.
        return message.replaceAll("&lt;br /&gt;&lt;br /&gt;", "\n");
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
