/*
 * Tariff data grouping three parts, power, tariff tip and distribution, each filled by
 * setDataTariffJSON from its own object inside one JSONObject.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataTariff  implements Parcelable {

    Power power;
    TariffTip tariffTip;
    DistributionTariff distribution;

    /**
     * Creates all three parts up front so setDataTariffJSON can fill them in place.
     */
    public DataTariff(){
        power = new Power();
        tariffTip = new TariffTip();
        distribution = new DistributionTariff();
    }

    public Power getPower() {
        return power;
    }

    public void setPower(Power power) {
        this.power = power;
    }

    public TariffTip getTariffTip() {
        return tariffTip;
    }

    public void setTariffTip(TariffTip tariffTip) {
        this.tariffTip = tariffTip;
    }

    public DistributionTariff getDistribution() {
        return distribution;
    }

    public void setDistribution(DistributionTariff distribution) {
        this.distribution = distribution;
    }

    /**
     * Reads power, with arrays maxpower and monthpower and string message, then tariffTip, then
     * distribution. Each get call throws JSONException on a missing key, and the catch ends
     * parsing there, keeping what was already filled, so a missing tariffTip leaves distribution
     * unread.
     */
    public void setDataTariffJSON(JSONObject dataTariffJSONObject) {
        try {
            JSONObject poder = dataTariffJSONObject.getJSONObject("power");
            power.setMaxPowerJSON(poder.getJSONArray("maxpower"));
            power.setMonthPowerJSON(poder.getJSONArray("monthpower"));
            power.setMessage(poder.getString("message"));
            JSONObject tippower = dataTariffJSONObject.getJSONObject("tariffTip");
            tariffTip.setTariffTipJSON(tippower);

            JSONObject distr = dataTariffJSONObject.getJSONObject("distribution");
            distribution.setDistributionTariffJSON(distr);

        }catch (JSONException e){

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
