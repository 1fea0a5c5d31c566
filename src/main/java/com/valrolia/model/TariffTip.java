package com.valrolia.model;

import com.valrolia.mirubee.Constants;

import org.json.JSONObject;

/**
 * Tariff advice: three messages and the day and night averages in percent. Until the server sends
 * a tip, the third message reads Constants.khiddeShowText, which the screens take as "no tip",
 * and both averages are 0.
 */
public class TariffTip {

    String message_1 = "";
    String message_2 = "";
    String message_3 = Constants.khiddeShowText;
    Float dayAverage = 0f;
    Float nightAverage = 0f;

    public TariffTip() {
    }

    public String getMessage_1() {
        return message_1.replaceAll("&lt;br /&gt;&lt;br /&gt;", "\n");
    }

    public String getMessage_2() {
        return message_2.replaceAll("&lt;br /&gt;&lt;br /&gt;", "\n");
    }

    public String getMessage_3() {
        return message_3.replaceAll("&lt;br /&gt;&lt;br /&gt;", "\n");
    }

    public Float getDayAverage() {
        return dayAverage;
    }

    public Float getNightAverage() {
        return nightAverage;
    }

    /**
     * Reads message_1, message_2, message_3, dayAverage and nightAverage. A missing key keeps the
     * current value.
     */
    public void setTariffTipJSON(JSONObject tariffTipJSON) {
        message_1 = tariffTipJSON.optString("message_1", message_1);
        message_2 = tariffTipJSON.optString("message_2", message_2);
        message_3 = tariffTipJSON.optString("message_3", message_3);
        dayAverage = (float) tariffTipJSON.optDouble("dayAverage", dayAverage);
        nightAverage = (float) tariffTipJSON.optDouble("nightAverage", nightAverage);
    }
}
