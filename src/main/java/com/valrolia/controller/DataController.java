/*
 * Fetches chart data for the building currently selected in the shared singleton.
 * getGraphDataByPeriod and getSolarGraph choose a time_unit from the whole number of days between
 * the two dates and send start, end and unit as UrlArgument pairs through ServiceToolsV2. Each
 * returns the parsed body and also passes it to its listener. With no selected building they
 * return null and call onFailure(null). getRealTimeForChannel answers a non-positive channel with
 * a ResponseServices built from status 400.
 */
package com.valrolia.controller;

import android.app.Activity;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.Utils;
import com.valrolia.model.Building;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataController {
    public static ResponseServices getRealTimeForChannel(int channelNumber) {
        ResponseServices retval;
        // Channel numbers must be positive: zero or a negative value gets a ResponseServices with
        // status 400 and sends no request.
        if (channelNumber <= 0) {
            retval = new ResponseServices(400);
        } else {
            String datastreamID = "" + channelNumber;
            ArrayList<UrlArgument> arrayListUrl=new ArrayList<>();
            arrayListUrl.add(new UrlArgument("buildingId", ""));
            arrayListUrl.add(new UrlArgument("deviceId", ""));
            arrayListUrl.add(new UrlArgument("datastream", datastreamID));
            // The arguments are built but no request is made; valid channels yield null
            retval = null;
        }
        return retval;
    }

    public static JSONArray getGraphDataByPeriod(Activity ctx, boolean useHour_insteadOf_Day, boolean isCost, Date fromDate, Date toDate, IResposta_getGraphDataByPeriod resposta) {
        JSONArray retval = null;
        Building buildingSelected = SingletonMirubee.getInstance().getBuildingSelected(ctx);
        if (buildingSelected == null) {
            if (resposta != null)
                resposta.onFailure(null);
        } else {
            String building = buildingSelected.getBuildingID_String();
            // Math.abs makes the span independent of date order. Integer division drops partial
            // days, so a span of 2 days and 23 hours counts as 2 and gives "minutes".
            long diff = Math.abs(toDate.getTime() - fromDate.getTime());
            long days = diff / (24 * 60 * 60 * 1000);
            String tipus;
            // Thresholds in days: up to 2 gives minutes, up to 7 hours, up to 90 hours or days, up
            // to 365 days or months, and beyond that months. For example, 30 days gives "days", or
            // "hours" when useHour_insteadOf_Day is set.
            if (days <= 2) {
                tipus = "minutes";
            } else if (days > 2 && days <= 7) {
                tipus = "hours";
            } else if (days > 7 && days <= 90) {
                if (useHour_insteadOf_Day) {
                    tipus = "hours";
                } else {
                    tipus = "days";
                }
            } else if (days > 90 && days <= 365) {
                if (useHour_insteadOf_Day) {
                    tipus = "days";
                } else {
                    tipus = "months";
                }
            } else {
                tipus = "months";
            }

            // Unlike the distribution calls, the dates are formatted as given, with no rounding to
            // day or month bounds.
            Calendar muestraDataInici = Calendar.getInstance();
            muestraDataInici.setTime(fromDate);
            Calendar muestraDataFi = Calendar.getInstance();
            muestraDataFi.setTime(toDate);

            ArrayList<UrlArgument> arrayListUrl = new ArrayList<>();
            String endPoint;
            if (!isCost) {
                endPoint = "data";
            } else {
                endPoint = "energy_cost_me";
            }
            // The endpoint name rides inside the "buildings" value, for example the building id
            // followed by "/energy_cost_me" when isCost is true.
            arrayListUrl.add(new UrlArgument("buildings", building + "/" + endPoint));
            String start = Utils.Cal_toString_iso8601(muestraDataInici);
            String end = Utils.Cal_toString_iso8601(muestraDataFi);
            arrayListUrl.add(new UrlArgument("start", start));
            arrayListUrl.add(new UrlArgument("end", end));
            arrayListUrl.add(new UrlArgument("time_unit", tipus));
            //Si isCost = true sumamos un argumento 'aggregation_unit'
            if (isCost) {
                arrayListUrl.add(new UrlArgument("aggregation_unit", "1"));
            }

            String urlString = "";
            if (arrayListUrl.size() > 0) {
                for (int i = 0; i < arrayListUrl.size(); i++) {
                    UrlArgument arg = arrayListUrl.get(i);
                    urlString=urlString+"/"+arg.getName()+"/"+arg.getValue();
                }
            }
            String url = "https://app.energy-meter.example/api/v2" +urlString+"/";
            Utils.Escriure("BARRA URL STRING: "+url);
            ResponseServices resposta_Servidor = ServiceToolsV2.getObjectModel("", arrayListUrl);
            if (resposta_Servidor.responseOK()) {
                // The reply is read as an array here, while getSolarGraph reads a JSON object.
                retval = resposta_Servidor.getResponseMessageArray();
                if (resposta != null) resposta.onSuccess(retval);
            } else {
                if (resposta != null) resposta.onFailure(resposta_Servidor);
            }
        }
        return retval;
    }

    public static JSONObject getSolarGraph(Activity ctx, boolean useHour_insteadOf_Day, Date fromDate, Date toDate, IResposta_getSolarGraph resposta) {
        JSONObject retval = null;
        Building buildingSelected = SingletonMirubee.getInstance().getBuildingSelected(ctx);
        if (buildingSelected == null) {
            if (resposta != null)
                resposta.onFailure(null);
        } else {
            String building = buildingSelected.getBuildingID_String();
            // Uses the same day thresholds as getGraphDataByPeriod; keep the two in step when
            // changing them.
            long diff = Math.abs(toDate.getTime() - fromDate.getTime());
            long days = diff / (24 * 60 * 60 * 1000);
            String tipus;
            if (days <= 2) {
                tipus = "minutes";
            } else if (days > 2 && days <= 7) {
                tipus = "hours";
            } else if (days > 7 && days <= 90) {
                if (useHour_insteadOf_Day) {
                    tipus = "hours";
                } else {
                    tipus = "days";
                }
            } else if (days > 90 && days <= 365) {
                if (useHour_insteadOf_Day) {
                    tipus = "days";
                } else {
                    tipus = "months";
                }
            } else {
                tipus = "months";
            }

            Calendar muestraDataInici = Calendar.getInstance();
            muestraDataInici.setTime(fromDate);
            Calendar muestraDataFi = Calendar.getInstance();
            muestraDataFi.setTime(toDate);

            ArrayList<UrlArgument> arrayListUrl = new ArrayList<>();

            // When the building id is null or empty, the "buildings" argument is left out and the
            // request carries only start, end and time_unit.
            if (building != null && !building.equals("")) {
                arrayListUrl.add(new UrlArgument("buildings", buildingSelected.getBuildingID_String() + "/solar_data"));
            }
            String start = Utils.Cal_toString_iso8601(muestraDataInici);
            String end = Utils.Cal_toString_iso8601(muestraDataFi);
            arrayListUrl.add(new UrlArgument("start", start));
            arrayListUrl.add(new UrlArgument("end", end));
            arrayListUrl.add(new UrlArgument("time_unit", tipus));

            ResponseServices resposta_Servidor = ServiceToolsV2.getObjectModel("", arrayListUrl);
            if (resposta_Servidor.responseOK()) {
                retval = resposta_Servidor.getResponseMessage();
                if (resposta != null) resposta.onSuccess(retval);
            } else {
                if (resposta != null) resposta.onFailure(resposta_Servidor);
            }
        }
        return retval;
    }

    public interface IResposta_getGraphDataByPeriod {
        public void onSuccess(JSONArray jsonResponse);
        public void onFailure(ResponseServices resposta);
    }

    public interface IResposta_getSolarGraph {
        public void onSuccess(JSONObject jsonResponse);
        public void onFailure(ResponseServices resposta);
    }
}
