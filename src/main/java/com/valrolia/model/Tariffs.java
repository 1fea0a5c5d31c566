/*
 * Holds a tariff with an id, a description, period counts, a fixed cost and three optional prices
 * P1 to P3. The fields are filled from a server JSON object by setTariffsJSON, and the other
 * members are plain accessors.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tariffs implements Parcelable {
    String id;
    String descripcion;
    Integer periods;
    Integer power_periods;
    Integer fixed_cost;
    Float P1;
    Float P2;
    Float P3;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public Integer getPeriods() {
        return periods;
    }

    public void setPeriods(Integer periods) {
        this.periods = periods;
    }

    public Integer getPower_periods() {
        return power_periods;
    }

    public void setPower_periods(Integer power_periods) {
        this.power_periods = power_periods;
    }

    public Integer getFixed_cost() {
        return fixed_cost;
    }

    public void setFixed_cost(Integer fixed_cost) {
        this.fixed_cost = fixed_cost;
    }

    public Float getP1() {
        return P1;
    }

    public void setP1(Float p1) {
        P1 = p1;
    }

    public Float getP2() {
        return P2;
    }

    public void setP2(Float p2) {
        P2 = p2;
    }

    public Float getP3() {
        return P3;
    }

    public void setP3(Float p3) {
        P3 = p3;
    }

    public Tariffs() {
    }

    /**
     * Fields are read in order with throwing getters, so the first missing key ends the method and
     * leaves every later field unchanged. For example, an object without periods sets only id and
     * descripcion. power_periods is read last with optInt and becomes 0 when the key is absent.
     */
    public void setTariffsJSON(JSONObject jsonObj) {
        try {
            this.id = jsonObj.getString("id");
            this.descripcion = jsonObj.getString("description");
            this.periods = jsonObj.getInt("periods");
            this.fixed_cost = jsonObj.getInt("fixed_cost");
            // On Android, getString returns the text "null" for a JSON null, so such a price is
            // left unset instead of being parsed.
            if (jsonObj.getString("P1") != null && !"null".equals(jsonObj.getString("P1")))
                this.P1 = Float.parseFloat(jsonObj.getString("P1"));
            if (jsonObj.getString("P2") != null && !"null".equals(jsonObj.getString("P2")))
                this.P2 = Float.parseFloat(jsonObj.getString("P2"));
            if (jsonObj.getString("P3") != null && !"null".equals(jsonObj.getString("P3")))
                this.P3 = Float.parseFloat(jsonObj.getString("P3"));
            this.power_periods=jsonObj.optInt("power_periods");
        } catch (JSONException e) {

        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
