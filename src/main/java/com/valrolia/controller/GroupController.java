/*
 * Manages building groups on the REST service through ServiceToolsV2 and keeps the user's cached
 * groups in SingletonMirubee in step. Requests are built from UrlArgument name/value pairs and
 * answered by a ResponseServices object within the same call, so callbacks fire before the method
 * returns. Create adds the new group to the cached list and selects it, delete removes it, and
 * modify leaves local state alone. The tariff query replaces the shared buildingMaxTariff. The
 * distribution and graph queries turn a requested date or range into start/end timestamps, then
 * both return the data and signal the optional callback.
 */
package com.valrolia.controller;

import android.app.Activity;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.Utils;
import com.valrolia.model.Group;
import com.valrolia.model.PowerBuilding;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupController {

    /// ----------------- CREATE NEW GROUP ---------------------
    public interface IResposta_createNewGroup{
        void onSuccess_BC();
        void onFailure_BC(ResponseServices responseServices);
    }


    // create a new Group
    public static void createNewGroup(Activity context, Group grup, final IResposta_createNewGroup callback) {

        // The new group is posted under the current user, to users/<userID>/building_groups, with
        // grup.getJSON() as the body.
        String userID_String = SingletonMirubee.getInstance().userData().getUserID_String();
        ResponseServices responseServices = null;

        // create post body (json)
        Map<String, Object> postBody = grup.getJSON();

        // execute request
        ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
        arguments.add(new UrlArgument("users",userID_String));
        responseServices = ServiceToolsV2.postObjectModel("building_groups", arguments, postBody);

        // Success requires an OK reply whose body carries a positive id. optInt gives 0 for a
        // missing or non-numeric id, so such a reply counts as failure and nothing is cached.
        if( responseServices.responseOK() &&
                responseServices.getResponseMessage() != null &&
                responseServices.getResponseMessage().optInt("id") > 0 ){

            // set group id
            int newGroupID = responseServices.getResponseMessage().optInt("id");
            // The id is stored on grup before caching and selecting, so the list entry and the
            // selection both use the id the server assigned.
            grup.setId(newGroupID);


            // The group is cached and selected only after the server accepted it; context is
            // passed through to setGroupSelected.
            SingletonMirubee.getInstance().userData().getGroups().add(grup);
            // select group
            SingletonMirubee.getInstance().setGroupSelected(context, newGroupID);

            if(callback != null)
                callback.onSuccess_BC();


        } else {
            if(callback != null)
                callback.onFailure_BC(responseServices);
        }

    }

    /// -------------------------------------------------------

    /// ---------------- REMOVE GROUP -------------------------

    public interface IResposta_deleteGroup{
        void onSuccess_BC();
        void onFailure_BC(ResponseServices responseServices);
    }

    /**
     * Deletes building_groups/<id>, with the id concatenated straight into the path and no
     * argument list.
     */
    public static void deleteGroup(Group grup, final IResposta_deleteGroup callback){

        ResponseServices responseServices = null;

        // execute request
        responseServices = ServiceToolsV2.deleteObjectModel("building_groups" + "/" + grup.getGroupID_String(), null);

        // The cached list changes only once the server confirms, removing the passed grup object
        // through List.remove.
        if( responseServices.responseOK()  ){

            // delete group from cache
            SingletonMirubee.getInstance().userData().getGroups().remove(grup);

            if(callback != null)
                callback.onSuccess_BC();


        } else {

            if(callback != null)
                callback.onFailure_BC(responseServices);

        }

    }


    // --------------------------------------------------------

    /// ---------------- MODIFY GROUP -------------------------

    public interface IResposta_modifyGroup{
        void onSuccess_BC();
        void onFailure_BC(ResponseServices responseServices);
    }


    /**
     * PUTs grup.getJSON() to building_groups/<id>. The same positive-id test as createNewGroup
     * decides success, and the cached group list is not updated here.
     */
    public static void modifyGroup(Group grup,  final IResposta_modifyGroup callback) {

        String groupID_String = grup.getGroupID_String();
        ResponseServices responseServices = null;

        // create post body (json)
        Map<String, Object> postBody = grup.getJSON();

        // execute request
        ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
        arguments.add(new UrlArgument("building_groups", groupID_String));
        responseServices = ServiceToolsV2.putObjectModel("", arguments, postBody);

        if (responseServices.responseOK() &&
                responseServices.getResponseMessage() != null &&
                responseServices.getResponseMessage().optInt("id") > 0) {

            if(callback != null)
                callback.onSuccess_BC();


        } else {
            if(callback != null)
                callback.onFailure_BC(responseServices);
        }
    }


    // --------------- MEASURES -------------------------


    public static ResponseServices getMeasure(Group group){

        // Returns the raw reply of building_groups/<id>/last for the caller to check and parse.
        ResponseServices response = null;

        // get last measure -> building_groups/"id"/last
        ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
        arguments.add(new UrlArgument("building_groups", group.getId() + ""));
        response = ServiceToolsV2.getObjectModel("last", arguments);


        return response;
    }









    //---------------- GROUP DISTRIBUTION

    public interface IResposta_getDistributionDataByPeriod{
        void onSuccess();
        void onFailure(ResponseServices responseServices);
    }


    /**
     * Widens dateRequested to a whole day, month or year and fetches the distribution, or its
     * energy-cost variant, for that period. It returns the JSON object, or null when the reply is
     * not OK, while also signalling the optional callback.
     */
    public static JSONObject getDistributionDataByPeriod(Group groupSelected, boolean energyCostSelected, String selectedTimeUnit, Date dateRequested, final IResposta_getDistributionDataByPeriod callback){

        JSONObject distributionData = null;

        // set up start end
        Calendar start = Calendar.getInstance(); // ( dia mes any/ hores minuts segons miliseconds)
        Calendar end = Calendar.getInstance(); // final del periode

        // day setup
        start.setTime(dateRequested);
        end.setTime(dateRequested);

        // d keeps the requested day, m widens to the whole month and y to the whole year; any
        // other unit behaves like d, since only the clock fields below change. For example, m on a
        // mid-month day of a 30-day month gives day 1 00:00:00 to day 30 23:59:59.
        if (selectedTimeUnit.equals("d")) { //day
            // nothing to change

        } else if (selectedTimeUnit.equals("m")) { //month
            // set first day of month (start)
            start.set(Calendar.DAY_OF_MONTH,1);
            // set last day of month (end)
            end.set(Calendar.DAY_OF_MONTH,end.getActualMaximum(Calendar.DAY_OF_MONTH));

        } else if (selectedTimeUnit.equals("y")) { // year
            // For y, month index 0 with day 1 starts the period and month index 11 with day 31
            // ends it, both in the requested year.
            start.set(Calendar.MONTH,0);
            end.set(Calendar.MONTH,11);
            start.set(Calendar.DAY_OF_MONTH,1);
            end.set(Calendar.DAY_OF_MONTH,31);
        }

        // Start is snapped to 00:00:00 and end to 23:59:59, so the period covers whole days.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);


        String typeRequest = "";
        // energyCostSelected switches the endpoint from distribution to distribution_energy_cost.
        typeRequest = !energyCostSelected ? "distribution" : "distribution_energy_cost";

        ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
        // The id and the endpoint name share one argument value, so the endpoint follows the group
        // id directly in the path.
        arguments.add(new UrlArgument("building_groups", groupSelected.getId() + "/" +  typeRequest ));
        arguments.add(new UrlArgument("start",Utils.Cal_toString_iso8601(start)));
        arguments.add(new UrlArgument("end",Utils.Cal_toString_iso8601(end)));
        ResponseServices responseServices = ServiceToolsV2.getObjectModel("", arguments );


        if(responseServices.responseOK()){

            distributionData = responseServices.getResponseMessage();

            if(callback != null)
                callback.onSuccess();

        }else{

            if(callback != null)
                callback.onFailure(responseServices);

        }


        return distributionData;
    }





    //---------------- GRAPH GROUP

    public interface IResposta_getGraphDataByPeriod{
        void onSuccess(JSONArray d_jsonArray);
        void onFailure(ResponseServices responseServices);
    }


    /**
     * Chooses a time unit from the span length, fetches the series for the range, and returns the
     * array (null when the reply is not OK) while also passing it to the optional callback.
     */
    public static JSONArray getGraphDataByPeriod(Group groupSelected, boolean hourly, boolean energyCostSelected, Date dateStartRequested, Date dateEndRequested, final IResposta_getGraphDataByPeriod callback) {


        JSONArray graphData = null;


        long diff = Math.abs(dateEndRequested.getTime() - dateStartRequested.getTime());
        // Counts whole days, rounded down, so a span of 2 days 23 hours counts as 2. Because the
        // difference is absolute, swapping the two dates picks the same unit.
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        String timeUnit = "";

        // Up to 2 days gives minutes and 3 to 7 gives hours. From 8 to 90, hourly chooses hours
        // over days; from 91 to 365, hourly chooses days over months; longer spans give months.
        // For example, 30 days with hourly false gives days, and 200 days with hourly true gives
        // days.
        if(days <= 2) // up to 2 days -> minutes
            timeUnit = "minutes";
        else if(days > 2 && days <= 7) // up more  2 days to 7 days -> hours
            timeUnit = "hours";
        else if(days > 7 && days <= 90) // up more  7 days -> up to 3 month-> days or hours (requested param)
            timeUnit = hourly ? "hours" : "days";
        else if(days > 90 && days <= 365) // up more  3 month -> up to 12 month-> months or days(requested param)
            timeUnit = hourly ? "days" : "months";
        else
            timeUnit = "months";





        // set up start end
        Calendar start = Calendar.getInstance(); // ( dia mes any/ hores minuts segons miliseconds)
        Calendar end = Calendar.getInstance(); // final del periode

        // day setup
        start.setTime(dateStartRequested);
        // Unlike the distribution query, the range is sent exactly as given, without snapping to
        // day boundaries.
        end.setTime(dateEndRequested);




        //------------


        String typeRequest = "";
        // energyCostSelected switches the endpoint from data to energy_cost_me and also adds
        // aggregation_unit=1 below.
        typeRequest = !energyCostSelected ? "data" : "energy_cost_me";

        ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
        arguments.add(new UrlArgument("building_groups", groupSelected.getId() + "/" +  typeRequest ));
        arguments.add(new UrlArgument("start", Utils.Cal_toString_iso8601(start)));
        arguments.add(new UrlArgument("end", Utils.Cal_toString_iso8601(end)));
        arguments.add(new UrlArgument("time_unit", timeUnit));
        if(energyCostSelected)
            arguments.add(new UrlArgument("aggregation_unit", "1"));

        //-- LOG URL
        String urlString = "";

        // Builds a /name/value chain from the arguments only for the log line; the request below
        // receives the argument list itself.
        if (arguments.size() > 0) {
            for (int i = 0; i < arguments.size(); i++) {
                UrlArgument arg = arguments.get(i);
                urlString += "/" + arg.getName() + "/" + arg.getValue();
            }
        }

        urlString = "https://api.service.example/api/v2" + urlString + "/";
        Utils.Escriure("BARRA URL STRING: " + urlString);

        //------------------------

        ResponseServices responseServices = ServiceToolsV2.getObjectModel("", arguments);


        if(responseServices.responseOK()){

            graphData = responseServices.getResponseMessageArray();

            if(callback != null)
                callback.onSuccess(graphData);

        }else{

            if(callback != null)
                callback.onFailure(responseServices);

        }


        return graphData;
    }






// --------------- TARIFF INFO - MAximPower


    public interface IResposta_getMaxPowerForGroup {
        void onSuccess_BC();

        void onFailure_BC(ResponseServices responseServices);
    }




    /**
     * Fetches building_groups/<ID_string>/current_tariff_cost. On an OK reply it replaces the
     * shared buildingMaxTariff with a PowerBuilding parsed from the body; on failure the previous
     * value stays.
     */
    public static void getMaxPowerForGroup(String ID_string, final IResposta_getMaxPowerForGroup callback) {
        ResponseServices responseServices = null;

        // extract data -> building_groups/"id"/current_tariff_cost
        ArrayList<UrlArgument> args = new ArrayList<UrlArgument>();
        args.add(new UrlArgument("building_groups", ID_string));
        responseServices = ServiceToolsV2.getObjectModel("current_tariff_cost", args);


        if(responseServices.responseOK()) {

            // save max tariff
            PowerBuilding cmaxTariff = new PowerBuilding();
            cmaxTariff.setPowerBuildingJSON(responseServices.getResponseMessage());
            SingletonMirubee.getInstance().buildingMaxTariff = cmaxTariff;


            if(callback != null)
                callback.onSuccess_BC();

        }else{

            // error
            if(callback != null)
                callback.onFailure_BC(responseServices);

        }

    }



}
