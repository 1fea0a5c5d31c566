/*
 * Holds one bucket of a day's consumption profile: a summed value, the number of samples in it and
 * the colour string picked for it. DistributionTariff builds these from JSON and groups them per
 * weekday.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DaySample implements Parcelable{

    /**
     * DistributionTariff.setDistributionColor divides sum by n_samples to get the bucket's mean
     * before ranking it.
     */
    Float sum;
    Integer n_samples;
    String colorBackground;

    public DaySample(){
    }

    public DaySample(Float sum, Integer n_samples, String colorBackground){
        this.sum=sum;
        this.n_samples=n_samples;
        this.colorBackground=colorBackground;
    }

    public Float getSum() {
        return sum;
    }

    public void setSum(Float sum) {
        this.sum = sum;
    }

    public Integer getN_samples() {
        return n_samples;
    }

    public void setN_samples(Integer n_samples) {
        this.n_samples = n_samples;
    }

    public String getColorBackground() {
        return colorBackground;
    }

    public void setColorBackground(String colorBackground) {
        this.colorBackground = colorBackground;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
