/*
 * Parses an energy summary into a signal quality percentage and a set of Distribution entries. The
 * entry on datastream 1 becomes generalDistribution, an entry with the solar element id becomes
 * solarDistribution, and all others go into the distribution list.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrolia.mirubee.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Energy implements Parcelable {

    Float signal_quality;
    ArrayList<Distribution> distribution;
    Distribution generalDistribution;
    Distribution solarDistribution;

    public Float getSignal_quality() {
        return signal_quality;
    }

    public void setSignal_quality(Float signal_quality) {
        this.signal_quality = signal_quality;
    }

    public ArrayList<Distribution> getDistribution() {
        return distribution;
    }

    public void setDistribution(ArrayList<Distribution> distribution) {
        this.distribution = distribution;
    }

    public Distribution getGeneralDistribution() {
        return generalDistribution;
    }

    public void setGeneralDistribution(Distribution generalDistribution) {
        this.generalDistribution = generalDistribution;
    }

    public Distribution getSolarDistribution() {
        return solarDistribution;
    }

    public void setSolarDistribution(Distribution solarDistribution) {
        this.solarDistribution = solarDistribution;
    }

    public void setEnergyJSON(JSONObject jsonEnergy, Integer numDistribution) {
        try {
            Integer numDistr = numDistribution;
            if (numDistr == 0) {
                numDistr = 2;
            }

            // The percent sign is stripped, so text such as "85%" parses as 85.
            signal_quality = Float.parseFloat(jsonEnergy.getString("signal_quality").replaceAll("%", ""));
            // A new list is built on each call, so re-parsing replaces earlier entries.
            // generalDistribution and solarDistribution change only when a matching entry appears,
            // and when several entries match, the last one wins.
            distribution = new ArrayList<>();
            JSONArray jArrayDistribution = jsonEnergy.getJSONArray("distribution");
            // A JSONException ends the loop and keeps the entries added so far.
            for (int i = 0; i < jArrayDistribution.length(); i++) {
                JSONObject jsonDistribution = jArrayDistribution.getJSONObject(i);
                Distribution distr = new Distribution(jsonDistribution);
                // The datastream test runs first, so an entry on datastream 1 that also has the
                // solar element id counts as general. Comparing with the int literal 1 unboxes the
                // Integer.
                if (distr.getDatastream() != null && distr.getDatastream() == 1) {
                    generalDistribution = distr;
                } else if (distr.getElement_id() != null && distr.getElement_id()==Constants.solarElementID){
                    solarDistribution = distr;
                } else {
                    distribution.add(distr);
                }
            }
        } catch (JSONException e) {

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
