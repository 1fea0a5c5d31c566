/*
 * Fetches meter (device) data from the REST service through ServiceToolsV2 and turns the replies
 * into model objects or callback results. Requests are built from UrlArgument name/value pairs,
 * such as buildings/<b>/meters/<m>/channels/<c>, plus a trailing segment. The returned
 * ResponseServices is read within the same call, so any callback runs before the method returns.
 * The device-type and appliance-type loaders refill shared collections in the SingletonMirubee
 * instance. The other methods hand new objects or the raw response back to the caller without
 * touching that shared state.
 */
package com.valrolia.controller;

import android.view.View;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.ApplianceType;
import com.valrolia.model.Channel;
import com.valrolia.model.Device;
import com.valrolia.model.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceController {




    // --------------------------- DEVICE -----------------------------

    public static boolean getDeviceStatus(Device dev){
        // Defaults to offline. It stays false when the ids are missing, the request is not OK, the
        // body is not a JSON object, or the P array is absent or empty.
        boolean status = false;

        // Both building_id and id go into the request path, so a device lacking either is reported
        // offline without any request being sent.
        if(dev.building_id != null && dev.id != null){  // valid device
            // get meter main channel (if don't exist or error return default channel 1)
            int channelID = 1;
            // Falls back to channel 1 unless the main channel and its channel_id are both present.
            // For example, building 4 and meter 9 with no main channel query
            // buildings/4/meters/9/channels/1/last.
            if(dev.getMainChannel() != null && dev.getMainChannel().channel_id != null)
                channelID = dev.getMainChannel().channel_id;

            ResponseServices response = null;

            // get last measure -> buildings/"id"/meters/"id"/channels/"id"/last
            ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
            arguments.add(new UrlArgument("buildings", dev.building_id + ""));
            arguments.add(new UrlArgument("meters", dev.id + ""));
            arguments.add(new UrlArgument("channels", channelID + ""));
            response = ServiceToolsV2.getObjectModel("last", arguments);

            if(response.responseOK())
            {
                JSONObject jsonResponse = null;
                jsonResponse = response.getResponseMessage();

                if(jsonResponse != null) {
                    // check main variable P
                    JSONArray jVar = jsonResponse.optJSONArray("P");
                    // Online means the last measure holds at least one P value. An empty array, a
                    // missing key or a P that is not an array makes optJSONArray's result fail
                    // this test.
                    status = jVar != null && jVar.length() > 0;

                }
            }
        }

        return status;
    }

    /**
     * Result of getDeviceStatus: onSuccess gets the online flag and the view to paint with it.
     */
    public interface IResposta_DeviceStatus{
        void onSuccess(boolean status, View v);
        void onFailure(ResponseServices responseServices);
    }

    /**
     * Wraps the synchronous check: the request runs on the calling thread, then onSuccess receives
     * the result together with the same view. Both branches report through onSuccess, so an
     * unreachable meter arrives as false.
     */
    public static void getDeviceStatus(Device dev, final View v, final IResposta_DeviceStatus callback){

        if(getDeviceStatus(dev)){
            callback.onSuccess( true, v);
        }else{
            callback.onSuccess( false, v);
        }

    }

    // --------------------------- END DEVICE -----------------------------


    // --------------------------- DEVICE TYPE -----------------------------

    interface IResposta_DeviceType{
        void onSuccess();
        void onFailure(ResponseServices responseServices);
    }

    /**
     * Reloads the shared deviceTypes list from meter_types, whose reply is read as a JSON array.
     */
    public static void getDeviceType(final IResposta_DeviceType callback){
        //        1) Obtenir tipologies

        // recuperar tipologies dispositius (meter_types)
        ResponseServices response = ServiceToolsV2.getObjectModel("meter_types" , null);

        if(response.responseOK())
        {
            // read json array
            JSONArray jsonArray = null;
            jsonArray = response.getResponseMessageArray();

            // clear previous list
            if(jsonArray != null && SingletonMirubee.getInstance().deviceTypes != null) {
                SingletonMirubee.getInstance().deviceTypes.clear();
            }

            // create new list
            if(SingletonMirubee.getInstance().deviceTypes == null) {
                SingletonMirubee.getInstance().deviceTypes = new ArrayList<DeviceType>();
            }

            if(jsonArray != null) // have array data
            {
                // Adds one DeviceType per array element in reply order; repeated elements become
                // separate entries.
                for(int i = 0; i < jsonArray.length(); i++){
                    // recuperar objecte json
                    JSONObject jsonObj = null;
                    jsonObj = jsonArray.optJSONObject(i);

                    // crear objecte tipus dispositiu
                    DeviceType nDeviceType = new DeviceType();
                    nDeviceType.setDeviceTypeJSON(jsonObj);

                    // afegir a llista tipus dispositius
                    SingletonMirubee.getInstance().deviceTypes.add(nDeviceType);
                }
            }

            // The callback is optional on both the success and failure paths.
            if(callback != null)
                callback.onSuccess();

        }
        else // response no ok
        {
            // callbackFailure
            if(callback != null)
                callback.onFailure(response);
        }

    }





    // --------------------------- END DEVICE TYPE -----------------------------


    // --------------------------- DEVICE INFO -----------------------------

    public interface IResposta_Device{
        void onSuccess(Device dev);
        void onFailure(ResponseServices responseServices);
    }

    /**
     * Fetches buildings/<b>/meters/<m> and reports only through the callback. The callback must be
     * non-null, because every branch calls it, including onFailure(null) when either id is
     * missing.
     */
    public static void getDeviceInfo(Device dev, final IResposta_Device callback){

        if(dev.building_id != null && dev.id != null){
            // get device info

            JSONObject jsonResponse = null;
            ResponseServices response = null;

            ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
            arguments.add(new UrlArgument("buildings", dev.building_id + ""));
            arguments.add(new UrlArgument("meters", dev.id + ""));

            // An empty trailing segment makes the path end at the meter itself.
            response = ServiceToolsV2.getObjectModel("", arguments);
            if(response.responseOK())
            {
                jsonResponse = response.getResponseMessage();

                if(jsonResponse != null) {

                    // get device data (all data from requesting device)
                    // A new Device is built from the response, and the passed dev is not updated.
                    Device nDev = new Device();
                    nDev.setDeviceJSON(jsonResponse);

                    callback.onSuccess(nDev);  // sending data device complete

                }else{
                    // An OK reply whose body is not a JSON object is reported as a failure here,
                    // with the response attached.
                    callback.onFailure(response);
                }
            }else{
                // failure
                callback.onFailure(response);
            }
        }else{
            // failure
            callback.onFailure(null);
        }

    }

    // --------------------------- END DEVICE INFO -----------------------------




    // --------------------------- APPLIANCES TYPE -----------------------------


    interface IResposta_AppliancesType{
        void onSuccess();
        void onFailure(ResponseServices responseServices);
    }

    /**
     * Reloads the shared applianceTypes map from appliance_types, keyed by applianceTypeId.
     */
    public static void getAppliancesType(final IResposta_AppliancesType callback){

        // recuperar datos
        ResponseServices response = ServiceToolsV2.getObjectModel("appliance_types" , null);

        if(response.responseOK())
        {
            // read json array
            JSONArray jsonArray = null;
            jsonArray = response.getResponseMessageArray();

            // Without array data the map is neither cleared nor created, so it keeps its previous
            // state (possibly null) while onSuccess is still reported.
            if(jsonArray != null)
            {
                // clear previous list
                if (SingletonMirubee.getInstance().applianceTypes != null) {
                    SingletonMirubee.getInstance().applianceTypes.clear();
                }

                // create new list
                if(SingletonMirubee.getInstance().applianceTypes == null) {
                    SingletonMirubee.getInstance().applianceTypes = new HashMap<>();
                }

                for(int i = 0; i < jsonArray.length(); i++){
                    // recuperar objecte json
                    JSONObject jsonObj = null;
                    jsonObj = jsonArray.optJSONObject(i);

                    // crear objecte tipus electrodomestic
                    ApplianceType nApplianceType = new ApplianceType();
                    nApplianceType.setApplianceTypeJSON(jsonObj);

                    // afegir a llista tipus electrodomestics
                    if(nApplianceType.applianceTypeId != null)
                        SingletonMirubee.getInstance().applianceTypes.put(nApplianceType.applianceTypeId, nApplianceType);

                }
            }

            if(callback != null)
                callback.onSuccess();

        }
        else
        {
            // callbackFailure
            if(callback != null)
                callback.onFailure(response);
        }


    }

    // --------------------------- END APPLIANCES TYPE -----------------------------



    // --------------------------- APPLIANCES TYPE  FOR CHANNEL-----------------------------

    public interface IResposta_AppliancesTypeForChannel{
        void onSuccess(String applianceTypeID);
        void onFailure(ResponseServices responseServices);
    }

    /**
     * Reads appliances/<id> and passes back only its appliance_type_id as a string. The callback
     * must be non-null.
     */
    public static void getAppliancesTypeForChannel(int applianceId, final IResposta_AppliancesTypeForChannel callback){

        // recuperar applianceType

        ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
        arguments.add(new UrlArgument("appliances", "" + applianceId));
        ResponseServices response = ServiceToolsV2.getObjectModel("" , arguments);

        if(response.responseOK())
        {
            JSONObject jsonObject = response.getResponseMessage();
            // org.json optString returns an empty string rather than null for a missing key, so a
            // reply without appliance_type_id reaches onSuccess with "". onSuccess(null) is
            // reached when getResponseMessage gives null.
            if(jsonObject != null && jsonObject.optString("appliance_type_id") != null){
                callback.onSuccess(jsonObject.optString("appliance_type_id"));
            }else{
                callback.onSuccess(null);
            }
        }
        else
        {
            // callbackFailure
            callback.onFailure(response);
        }


    }

    // --------------------------- END APPLIANCES TYPE FOR CHANNEL-----------------------------





    // --------------------------- UPDATE CHANNEL -----------------------------

    public interface IResposta_updateChannel{
        void onSuccess(Channel ch);
        void onFailure(ResponseServices responseServices);
    }

    /**
     * PUTs ch.getJSON() to buildings/<BuildingID_Str>/meters/<meter_id>/channels/<channel_id>. It
     * reports the server's version as a new Channel and leaves ch as passed.
     */
    public static void updateChannel(String BuildingID_Str, Channel ch, final IResposta_updateChannel callback){

        // Both ids form the path. When either is null the method returns without a request and
        // without calling the callback.
        if(ch.meter_id != null && ch.channel_id != null){
            // update channel -> buildings/"id"/meters/"id"/channels/"id"

            JSONObject jsonResponse = null;
            ResponseServices response = null;

            ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
            arguments.add(new UrlArgument("buildings", BuildingID_Str));
            arguments.add(new UrlArgument("meters", ch.meter_id + ""));
            arguments.add(new UrlArgument("channels", ch.channel_id + ""));

            response = ServiceToolsV2.putObjectModel("", arguments, ch.getJSON());
            if(response.responseOK())
            {
                jsonResponse = response.getResponseMessage();

                if(jsonResponse != null) {

                    // get channel + device data ( all data from requesting channel)
                    Channel nch = new Channel();
                    nch.setChannelJSON(jsonResponse);

                    callback.onSuccess(nch);
                }else{
                    // An OK reply without a JSON object body still counts as success, with null in
                    // place of the channel.
                    callback.onSuccess(null);
                }
            }else{
                callback.onFailure(response);
            }
        }
    }

    // --------------------------- END UPDATE CHANNEL -----------------------------



    // --------------------------- LAST DEVICE MEASURE -----------------------------

    public static ResponseServices getDeviceChannelMeasure(int Bid, int dID, int chID){

            // Uses the same last-measure path as getDeviceStatus, but the raw response goes back
            // to the caller to test and parse. The ids are used as given, with no channel
            // defaulting.
            ResponseServices response = null;

            // get last measure -> buildings/"id"/meters/"id"/channels/"id"/last
            ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
            arguments.add(new UrlArgument("buildings", Bid + ""));
            arguments.add(new UrlArgument("meters", dID + ""));
            arguments.add(new UrlArgument("channels", chID + ""));
            response = ServiceToolsV2.getObjectModel("last", arguments);

        return  response;
    }


    /**
     * Requests buildings/<Bid>/last_solar and returns the unparsed response, leaving the
     * responseOK check to the caller.
     */
    public static ResponseServices getSolarLastMeasure(int Bid){

        ResponseServices response = null;

        // get last measure
        ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
        arguments.add(new UrlArgument("buildings", Bid + ""));
        response = ServiceToolsV2.getObjectModel("last_solar", arguments);


        return response;
    }


}
