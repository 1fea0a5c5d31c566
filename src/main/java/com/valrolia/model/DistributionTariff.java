/*
 * Builds a weekly consumption profile from one JSON object. setDistributionTariffJSON reads the
 * overall average, the peak and day/night summaries and two messages, then one sample array per
 * weekday under the keys "1" to "7". setDistributionColor ranks each sample against totalAvg, so
 * totalAvg must be parsed before any day array; the method's order of steps ensures this. The
 * nested objects are created together with the tariff and filled in place.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributionTariff implements Parcelable {

	/**
	 * Keys are the day numbers as strings, "1" through "7"; a day is present only if its array was
	 * reached before any parse error.
	 */
	HashMap<String, ArrayList<DaySample>> dayDistribution = new HashMap<>();
	Float totalAvg;
	MaxConsumption maxConsumption = new MaxConsumption();
	MaxConsumption secondMaxConsumption = new MaxConsumption();
	DayNight dayNight = new DayNight();
	String message_1;
	String message_2;

	public HashMap<String, ArrayList<DaySample>> getDayDistribution() {
		return dayDistribution;
	}

	public void setDayDistribution(HashMap<String, ArrayList<DaySample>> dayDistribution) {
		this.dayDistribution = dayDistribution;
	}

	public Float getTotalAvg() {
		return totalAvg;
	}

	public void setTotalAvg(Float totalAvg) {
		this.totalAvg = totalAvg;
	}

	public MaxConsumption getMaxConsumption() {
		return maxConsumption;
	}

	public void setMaxConsumption(MaxConsumption maxConsumption) {
		this.maxConsumption = maxConsumption;
	}

	public MaxConsumption getSecondMaxConsumption() {
		return secondMaxConsumption;
	}

	public void setSecondMaxConsumption(MaxConsumption secondMaxConsumption) {
		this.secondMaxConsumption = secondMaxConsumption;
	}

	public DayNight getDayNight() {
		return dayNight;
	}

	public void setDayNight(DayNight dayNight) {
		this.dayNight = dayNight;
	}
	public String getMessage_1() {
		// Each escaped pair of HTML line breaks becomes one newline for display; replaceAll reads
		// the first argument as a regex, and it contains no special characters.
		return message_1.replaceAll("&lt;br /&gt;&lt;br /&gt;", "\n");
	}

	public void setMessage_1(String message_1) {
		this.message_1 = message_1;
	}

	public String getMessage_2() {
		return message_2.replaceAll("&lt;br /&gt;&lt;br /&gt;", "\n");
	}

	public void setMessage_2(String message_2) {
		this.message_2 = message_2;
	}

	public void setDistributionTariffJSON(JSONObject jsonDistributionTariff) {
		// The first JSONException or NumberFormatException ends parsing and is swallowed, so later
		// parts, such as the remaining days, stay unfilled.
		try {
			totalAvg = Float.parseFloat(jsonDistributionTariff.getString("totalAvg"));
			maxConsumption.setMaxConsumptionJSON(jsonDistributionTariff.getJSONObject("maxConsumption"));
			secondMaxConsumption.setMaxConsumptionJSON(jsonDistributionTariff.getJSONObject("secondMaxConsumption"));
			dayNight.setDayNightJSON(jsonDistributionTariff.getJSONObject("dayNight"));
			message_1 = jsonDistributionTariff.optString("message_1");
			message_2 = jsonDistributionTariff.optString("message_2");

			for(int day=1; day<=7; day++){
				// getJSONArray throws when a day key is missing, which ends the loop for that day
				// and every later one.
				ArrayList<DaySample> dSamples = setDaySamplesJSON(jsonDistributionTariff.getJSONArray(Integer.toString(day)));
				if(dSamples!=null)
					dayDistribution.put(Integer.toString(day), dSamples);
			}

		} catch (JSONException | NumberFormatException e) {

		}
	}


	/**
	 * Turns each array element into a DaySample. A bad element ends the loop, but the samples
	 * already built are kept and returned.
	 */
	public ArrayList<DaySample> setDaySamplesJSON(JSONArray jsonDaySamples) {
		ArrayList<DaySample> daySamples = new ArrayList<>();
		try {
			for(int i=0; i<jsonDaySamples.length(); i++){
				JSONObject jsonSample = jsonDaySamples.getJSONObject(i);
				String colorSample = setDistributionColor(Float.parseFloat(jsonSample.getString("sum")), jsonSample.getInt("n_samples"));
				daySamples.add(
						new DaySample(
								Float.parseFloat(jsonSample.getString("sum")),
								jsonSample.getInt("n_samples"),
								colorSample
						)
				);
			}
		}catch (JSONException | NumberFormatException e) {}
		return daySamples;
	}

	/**
	 * Rates a bucket's mean (sum / samples, or 0 when samples is 0) as a percentage difference
	 * from totalAvg, rounded to steps of 10 percent. Example: totalAvg 2 and sum 10 over 4 samples
	 * give mean 2.5 and percent 25; 25 / 10 = 2.5 rounds to 3, and the positive sign picks the
	 * 3-step above-average shade.
	 */
	public String setDistributionColor(Float sum, int samples){
		Float average = 0f;
		if(samples!=0){
			average = sum/samples;
		}
		// With totalAvg 0, a mean of 0 gives NaN, which rounds to step 0; a positive mean gives
		// infinity, which rounds to Integer.MAX_VALUE and takes the 4-or-more shade.
		Float percent = ((average - totalAvg) / totalAvg) * 100;
		int colorDiff = Math.round(percent / 10);
		String colorRank = null;

		// Percent values from -5 up to just under 5 round to step 0 and get the neutral shade.
		// Otherwise the sign picks the above-average or below-average set, and 4 or more steps
		// share the strongest shade.
		if(colorDiff == 0){
			colorRank = "#eadb0c";			  //GROC
		} else if(percent > 0) {
			if(Math.abs(colorDiff) >= 4){
				colorRank = "#ec370a";		  //VERMELL
			}else if(Math.abs(colorDiff) == 3){
				colorRank = "#ec610a";		  //TARONJA FORT
			}else if(Math.abs(colorDiff) == 2){
				colorRank = "#eb8a0b";		  //TARONJA
			}else if(Math.abs(colorDiff) == 1){
				colorRank = "#ebb30b";		  //TARONJA DEBIL
			}
		}else if(percent < 0 ){
			if(Math.abs(colorDiff) >= 4){
				colorRank = "#0ee815";		  //VERD FOSC
			}else if(Math.abs(colorDiff) == 3){
				colorRank = "#7fe90d";		  //VERD CLAR
			}else if(Math.abs(colorDiff) == 2){
				colorRank = "#a7ea0c";		  //VERD MOC
			}else if(Math.abs(colorDiff) == 1){
				colorRank = "#d0ea0c";		  //VERD DEBIL
			}
		}

		return colorRank;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
