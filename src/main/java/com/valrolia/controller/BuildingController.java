/*
 * Wraps the backend calls for buildings, appliances, appliance types, meters, tariff and
 * distribution data in static methods. Each method builds a list of UrlArgument name/value pairs,
 * makes at most one ServiceToolsV2 call and then reports through its own listener interface before
 * returning. Success is judged by ResponseServices.responseOK(), and some methods also check the
 * id in the reply. On failure the listener receives the ResponseServices so the caller can inspect
 * it. Several methods also change state held by the shared singleton: the user's building list,
 * the selected building, that building's meters list and the stored tariff object. Every listener
 * is optional, and a null listener only skips the notification.
 */
package com.valrolia.controller;

import android.app.Activity;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.Utils;
import com.valrolia.model.Appliance;
import com.valrolia.model.ApplianceGroup;
import com.valrolia.model.ApplianceType;
import com.valrolia.model.Building;
import com.valrolia.model.Device;
import com.valrolia.model.PowerBuilding;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingController {
    /**
     * Posts the building with the current user's id as the "users" argument. Success needs an OK
     * reply with a body whose "id" is positive. optInt returns 0 when "id" is missing or not
     * numeric, so such a reply goes to onFailure_BC even though responseOK() was true.
     */
    public static void createNewBuilding(Activity ctx, Building buildingInfo, IResposta_createNewBuilding resposta) {
        ArrayList<UrlArgument> llistaArguments=new ArrayList<>();
        String userID=SingletonMirubee.getInstance().userData().getUserID_String();
        llistaArguments.add(new UrlArgument("users", userID));

        ResponseServices resposta_servidor= ServiceToolsV2.postObjectModel("buildings", llistaArguments, buildingInfo.getBuildingJSON());

        if(resposta_servidor.responseOK() && resposta_servidor.getResponseMessage() != null)
        {
            int ID_response=resposta_servidor.getResponseMessage().optInt("id");
            if(ID_response>0)
            {
                // The server id is written into the caller's object, and that same object is then
                // added to the user's building list and selected.
                buildingInfo.setId(ID_response);
                SingletonMirubee.getInstance().userData().getBuildings().add(buildingInfo);
                // Selection happens after the building is in the list and uses the id from the
                // reply rather than re-reading buildingInfo.
                SingletonMirubee.getInstance().setBuildingSelected(ctx, ID_response);
                if(resposta!=null) resposta.onSuccess_BC();
            }
            else
                if(resposta!=null) resposta.onFailure_BC(resposta_servidor);
        }
        else
        {
            if(resposta!=null) resposta.onFailure_BC(resposta_servidor);
        }
    }

    /**
     * The id is put straight into the model path and no argument list is passed. On success,
     * List.remove(Object) drops the first element equal to buildingInfo. If no element matches,
     * the list is left unchanged and onSuccess_BC still fires.
     */
    public static void deleteBuilding(Building buildingInfo, IResposta_deleteBuilding resposta) {
        ResponseServices resposta_servidor=ServiceToolsV2.deleteObjectModel("buildings/"+buildingInfo.getBuildingID_String(),null);

        if(resposta_servidor.responseOK()) {
            SingletonMirubee.getInstance().userData().getBuildings().remove(buildingInfo);
            if(resposta!=null) resposta.onSuccess_BC();
        } else {
            if(resposta!=null) resposta.onFailure_BC(resposta_servidor);
        }
    }

    public static void modifyBuilding(Building buildingInfo, IResposta_modifyBuilding resposta) {
        String IDbuilding_string=buildingInfo.getBuildingID_String();

        ArrayList<UrlArgument> llistaArguments=new ArrayList<>();
        llistaArguments.add(new UrlArgument("buildings", IDbuilding_string));

        Map<String, Object> params=buildingInfo.getBuildingJSON();
        // An empty model name is passed, so the building id carried in the "buildings" argument
        // identifies the target. Like createNewBuilding, success also requires a positive "id" in
        // the reply body.
        ResponseServices resposta_servidor=ServiceToolsV2.putObjectModel("", llistaArguments, params);
        if (resposta_servidor.responseOK() && resposta_servidor.getResponseMessage() != null &&
                resposta_servidor.getResponseMessage().optInt("id") > 0) {
            if(resposta!=null) resposta.onSuccess_BC();
        } else {
            if(resposta!=null) resposta.onFailure_BC(resposta_servidor);
        }
    }

    /**
     * Returns one Appliance per element of the reply array, in the server's order. An OK reply
     * without an array still calls onSuccess_BC, with an empty list.
     */
    public static void getBuildingAppliances(String idBuilding, IResposta_GetBuildingAppliances resposta) {
        ArrayList<Appliance>arrayAppliance=new ArrayList<>();
        ArrayList<UrlArgument> llistaArguments=new ArrayList<>();
        llistaArguments.add(new UrlArgument("buildings", idBuilding));
        ResponseServices resposta_servidor= ServiceToolsV2.getObjectModel("appliances", llistaArguments);
        if(resposta_servidor.responseOK())
        {
            if(resposta_servidor.getResponseMessageArray()!=null)
            {
                for(int i=0;i<resposta_servidor.getResponseMessageArray().length();i++)
                {
                    JSONObject json_object= resposta_servidor.getResponseMessageArray().optJSONObject(i);
                    Appliance newAppliance=new Appliance();
                    newAppliance.setApplianceJSON(json_object);
                    arrayAppliance.add(newAppliance);
                }
            }
            if(resposta!=null) resposta.onSuccess_BC(arrayAppliance);
        }
        else
        {
            if(resposta!=null) resposta.onFailure_BC(resposta_servidor);
        }
    }

    /**
     * The path segment comes from Utils.getApplianceGroupDescription(group). Results are keyed by
     * applianceTypeId, so when two entries share an id the later one replaces the earlier.
     */
    public static void getAppliancesGroup(ApplianceGroup group, IResposta_GetAppliancesGroup resposta) {
        HashMap<String, ApplianceType>hash_ApplianceType=new HashMap<>();
        ArrayList<UrlArgument> arrayListUrl=new ArrayList<>();
        ResponseServices resposta_Servidor= ServiceToolsV2.getObjectModel("appliance_types/group/"+ Utils.getApplianceGroupDescription(group),arrayListUrl);
        if(resposta_Servidor.responseOK())
        {
            // When an OK reply has no body object, neither onSuccess_BC nor onFailure_BC is
            // called.
            if(resposta_Servidor.getResponseMessage()!=null)
            {
                JSONArray array_appliances= resposta_Servidor.getResponseMessage().optJSONArray("appliances");
                // Testing for null inside the loop condition means a body without an "appliances"
                // key produces an empty map and still reaches onSuccess_BC.
                for(int i=0;array_appliances!=null && i<array_appliances.length();i++)
                {

                    // getJSONObject throws for an element that is not an object. That element is
                    // logged and skipped, and the rest of the array is still read.
                    try {
                        JSONObject obj=array_appliances.getJSONObject(i);
                        ApplianceType newApplianceType=new ApplianceType();
                        newApplianceType.setApplianceTypeJSON(obj);
                        hash_ApplianceType.put(newApplianceType.applianceTypeId, newApplianceType);
                    } catch (JSONException e) {
                        Utils.Escriure("Error JSONException. "+e.toString());
                    }
                }
                if(resposta!=null) resposta.onSuccess_BC(hash_ApplianceType);
            }
        }
        else
        {
            if(resposta!=null) resposta.onFailure_BC(resposta_Servidor);
        }
    }

    public static void newAppliancesForBuilding(String IDbuilding, Appliance appliance, IResposta_newAppliancesForBuilding resposta) {
        ArrayList<UrlArgument> llistaArguments=new ArrayList<>();
        llistaArguments.add(new UrlArgument("buildings", IDbuilding));

        Map<String, Object> params = appliance.getApplianceJSON();

        // Only the status is checked. The reply body is not read, so the caller is not told the id
        // of the created appliance.
        ResponseServices resposta_servidor=ServiceToolsV2.postObjectModel("appliances", llistaArguments, params);
        if(resposta_servidor.responseOK()) {
            if(resposta!=null) resposta.onSuccess_BC();
        } else {
            if(resposta!=null) resposta.onFailure_BC(resposta_servidor);
        }
    }

    public static void updateAppliancesForBuilding(Appliance appliance, IResposta_updateAppliancesForBuilding resposta) {
        ArrayList<UrlArgument>llistaArguments=new ArrayList<>();
        // Appending "" turns the numeric applianceId into the string the argument needs; for
        // example, 42 becomes "42".
        llistaArguments.add(new UrlArgument("appliances", appliance.applianceId+""));

        Map<String, Object> params = appliance.getApplianceJSON();
        ResponseServices resposta_Servidor= ServiceToolsV2.putObjectModel("appliances", llistaArguments, params);
        if(resposta_Servidor.responseOK()) {
            if(resposta!=null) resposta.onSuccess_BC();
        } else {
            if(resposta!=null) resposta.onFailure_BC(resposta_Servidor);
        }
    }

    public static void deleteAppliancesForBuilding(Appliance appliance, IResposta_deleteAppliancesForBuilding resposta) {
        ArrayList<UrlArgument>llistaArguments=new ArrayList<>();
        llistaArguments.add(new UrlArgument("appliances", appliance.applianceId+""));
        ResponseServices resposta_Servidor= ServiceToolsV2.deleteObjectModel("appliances", llistaArguments);
        if(resposta_Servidor.responseOK()) {
            if(resposta!=null) resposta.onSuccess_BC();
        } else {
            if(resposta!=null) resposta.onFailure_BC(resposta_Servidor);
        }
    }

    public static void getMaxPowerForBuilding(String IDbuilding, IResposta_getMaxPowerForBuilding resposta) {
        ArrayList<UrlArgument> llistaArguments=new ArrayList<>();
        llistaArguments.add(new UrlArgument("buildings", IDbuilding));

        // On success the reply is parsed into a new PowerBuilding that replaces buildingMaxTariff
        // on the singleton. onSuccess_BC carries no data, so callers read that field after the
        // callback.
        ResponseServices resposta_Servidor= ServiceToolsV2.getObjectModel("current_tariff_cost", llistaArguments);
        if(resposta_Servidor.responseOK())
        {
            PowerBuilding pbuild=new PowerBuilding();
            pbuild.setPowerBuildingJSON(resposta_Servidor.getResponseMessage());
            SingletonMirubee.getInstance().buildingMaxTariff=pbuild;

            if(resposta!=null) resposta.onSuccess_BC();
        } else {
            if(resposta!=null) resposta.onFailure_BC(resposta_Servidor);
        }
    }

    /**
     * The Device passed to onSuccess is a fresh instance parsed from the reply, and deviceInfo
     * itself is not changed. Unlike newDeviceForBuilding, this method does not touch the selected
     * building's meters list.
     */
    public static void updateDeviceForBuilding(String IDBuilding, Device deviceInfo, IResposta_updateDeviceForBuilding resposta) {
        ArrayList<UrlArgument> llistaArguments=new ArrayList<>();
        llistaArguments.add(new UrlArgument("buildings", IDBuilding));
        llistaArguments.add(new UrlArgument("meters", deviceInfo.meter_id+""));
        ResponseServices resposta_servidor=ServiceToolsV2.putObjectModel("", llistaArguments, deviceInfo.getDeviceJSON());
        if (resposta_servidor.responseOK()) {
            Device newDevice=new Device();
            newDevice.setDeviceJSON(resposta_servidor.getResponseMessage());
            if(resposta!=null) resposta.onSuccess(newDevice);
        } else {
            if(resposta!=null) resposta.onFailure(resposta_servidor);
        }
    }

    // Returns the new Device on success, otherwise the ResponseServices of the failed call
    public static Object newDeviceForBuilding(Activity ctx, String idBuilding, Device deviceInfo) {
        Object retval;
        ArrayList<UrlArgument> llistaArguments=new ArrayList<>();
        llistaArguments.add(new UrlArgument("buildings", idBuilding));
        ResponseServices resposta_servidor=ServiceToolsV2.postObjectModel("meters", llistaArguments, deviceInfo.getDeviceJSON());
        // retval starts as the ResponseServices, so a non-OK reply returns it as is. Only on
        // success is it replaced by the parsed Device.
        retval = resposta_servidor;
        if (resposta_servidor.responseOK()) {

            Device newDevice=new Device();
            newDevice.setDeviceJSON(resposta_servidor.getResponseMessage());

            // The new meter is appended to whichever building is currently selected, not to one
            // looked up by idBuilding. With no building selected, the Device is still returned but
            // is not stored anywhere.
            Building buildingSelected = SingletonMirubee.getInstance().getBuildingSelected(ctx);
            if(buildingSelected!=null) {
                // Creates the meters list on first use, so the add below always has a list to
                // write to.
                if (buildingSelected.meters == null) {
                    buildingSelected.meters = new ArrayList<Device>();
                }

                buildingSelected.meters.add(newDevice);
            }

            retval = newDevice;
        }

        return retval;
    }

    /**
     * Relies on the other overload's contract: a Device result means success, and any other result
     * is cast to ResponseServices for onFailure_BC.
     */
    public static void newDeviceForBuilding(Activity ctx, String idBuilding, Device deviceInfo, IResposta_newDeviceForBuilding resposta) {
        Object retval = newDeviceForBuilding(ctx, idBuilding, deviceInfo);
        if (retval instanceof Device) {
            if (resposta != null)
                resposta.onSuccess_BC((Device) retval);
        } else {
            if(resposta!=null)
                resposta.onFailure_BC((ResponseServices) retval);
        }
    }

    /**
     * The reply body is both returned and signalled: onSuccess carries no data, so callers take
     * the body from the return value. With no selected building it returns null and calls
     * onFailure(null), so listeners must accept a null argument.
     */
    public static JSONObject getDistributionDataByPeriod(Activity ctx, boolean isCost, String timeunit, Date TimeNodeDate, IResposta_getDistributionDataByPeriod resposta) {
        JSONObject retval = null;
        Building buildingSelected = SingletonMirubee.getInstance().getBuildingSelected(ctx);
        if (buildingSelected == null) {
            if (resposta != null)
                resposta.onFailure(null);
        } else {
            String building = buildingSelected.getBuildingID_String();
            ArrayList<UrlArgument> arrayListUrl = new ArrayList<>();

            Calendar muestraDataInici = Calendar.getInstance();
            Calendar muestraDataFi = Calendar.getInstance();
            muestraDataInici.setTime(TimeNodeDate);
            muestraDataFi.setTime(TimeNodeDate);

            // Widens the range around TimeNodeDate. "d" keeps both ends on that date. "m" moves
            // the start to day 1 and the end to the month's last day via getActualMaximum, for
            // example day 30 in a 30-day month. "y" spans January 1 to December 31. Any other unit
            // is treated like "d".
            if(timeunit.equals("d")){
            } else if(timeunit.equals("m")){
                muestraDataInici.set(Calendar.DAY_OF_MONTH, 1);
                muestraDataFi.set(Calendar.DAY_OF_MONTH,muestraDataFi.getActualMaximum(Calendar.DAY_OF_MONTH));

            } else if(timeunit.equals("y")){
                muestraDataInici.set(Calendar.MONTH, 0);
                muestraDataFi.set(Calendar.MONTH, 11);
                muestraDataInici.set(Calendar.DAY_OF_MONTH, 1);
                muestraDataFi.set(Calendar.DAY_OF_MONTH, 31);
            }

            // The start is pulled to 00:00:00 and the end to 23:59:59, so even a "d" request
            // covers the whole calendar day.
            muestraDataInici.set(Calendar.HOUR_OF_DAY, 0);
            muestraDataInici.set(Calendar.MINUTE,0);
            muestraDataInici.set(Calendar.SECOND,0);

            muestraDataFi.set(Calendar.HOUR_OF_DAY, 23);
            muestraDataFi.set(Calendar.MINUTE, 59);
            muestraDataFi.set(Calendar.SECOND, 59);

            String endPoint;
            if (!isCost) {
                endPoint = "distribution";
            } else {
                endPoint = "distribution_energy_cost";
            }

            // The endpoint name travels inside the "buildings" value. With isCost true, the value
            // becomes the building id followed by "/distribution_energy_cost".
            arrayListUrl.add(new UrlArgument("buildings", building + "/" + endPoint));
            arrayListUrl.add(new UrlArgument("start", Utils.Cal_toString_iso8601(muestraDataInici)));
            arrayListUrl.add(new UrlArgument("end", Utils.Cal_toString_iso8601(muestraDataFi)));
            arrayListUrl.add(new UrlArgument("agg", "1"));

            ResponseServices resposta_Servidor = ServiceToolsV2.getObjectModel("", arrayListUrl);
            if (resposta_Servidor.responseOK()) {
                retval = resposta_Servidor.getResponseMessage();
                if (resposta != null) resposta.onSuccess();
            } else {
                if (resposta != null) resposta.onFailure(resposta_Servidor);
            }
        }
        return retval;
    }

    /**
     * Same date widening and null handling as getDistributionDataByPeriod, but the endpoint is
     * always distribution_solar_cost and no "agg" argument is sent. Change both methods together
     * to keep their ranges consistent.
     */
    public static JSONObject getDistributionSolarDataByPeriod(Activity ctx, boolean isCost, String timeunit, Date TimeNodeDate, IResposta_getDistributionSolarDataByPeriod resposta) {
        JSONObject retval = null;
        Building buildingSelected = SingletonMirubee.getInstance().getBuildingSelected(ctx);
        if (buildingSelected == null) {
            if (resposta != null)
                resposta.onFailure(null);
        } else {
            String building = buildingSelected.getBuildingID_String();
            ArrayList<UrlArgument> arrayListUrl = new ArrayList<>();

            Calendar muestraDataInici = Calendar.getInstance();
            Calendar muestraDataFi = Calendar.getInstance();
            muestraDataInici.setTime(TimeNodeDate);
            muestraDataFi.setTime(TimeNodeDate);

            if(timeunit.equals("d")){
            } else if(timeunit.equals("m")){
                muestraDataInici.set(Calendar.DAY_OF_MONTH, 1);
                muestraDataFi.set(Calendar.DAY_OF_MONTH,muestraDataFi.getActualMaximum(Calendar.DAY_OF_MONTH));

            } else if(timeunit.equals("y")){
                muestraDataInici.set(Calendar.MONTH, 0);
                muestraDataFi.set(Calendar.MONTH, 11);
                muestraDataInici.set(Calendar.DAY_OF_MONTH, 1);
                muestraDataFi.set(Calendar.DAY_OF_MONTH, 31);
            }

            muestraDataInici.set(Calendar.HOUR_OF_DAY, 0);
            muestraDataInici.set(Calendar.MINUTE,0);
            muestraDataInici.set(Calendar.SECOND,0);

            muestraDataFi.set(Calendar.HOUR_OF_DAY, 23);
            muestraDataFi.set(Calendar.MINUTE, 59);
            muestraDataFi.set(Calendar.SECOND, 59);

            arrayListUrl.add(new UrlArgument("buildings", building + "/distribution_solar_cost"));
            arrayListUrl.add(new UrlArgument("start", Utils.Cal_toString_iso8601(muestraDataInici)));
            arrayListUrl.add(new UrlArgument("end", Utils.Cal_toString_iso8601(muestraDataFi)));

            ResponseServices resposta_Servidor = ServiceToolsV2.getObjectModel("", arrayListUrl);
            if (resposta_Servidor.responseOK()) {
                retval = resposta_Servidor.getResponseMessage();
                if (resposta != null) resposta.onSuccess();
            } else {
                if (resposta != null) resposta.onFailure(resposta_Servidor);
            }
        }
        return retval;
    }

    /**
     * onFailure_BC can receive a response whose responseOK() is true, when the reply lacked a
     * positive "id".
     */
    public interface IResposta_createNewBuilding {
        public void onSuccess_BC();
        public void onFailure_BC(ResponseServices resposta);
    }

    public interface IResposta_deleteBuilding{
        public void onSuccess_BC();
        public void onFailure_BC(ResponseServices resposta);
    }

    public interface IResposta_modifyBuilding{
        public void onSuccess_BC();
        public void onFailure_BC(ResponseServices resposta);
    }

    public interface IResposta_GetBuildingAppliances {
        public void onSuccess_BC(ArrayList<Appliance>arrayAppliances);
        public void onFailure_BC(ResponseServices resposta);
    }

    public interface IResposta_GetAppliancesGroup {
        public void onSuccess_BC(HashMap<String, ApplianceType>hashApplianceType);
        public void onFailure_BC(ResponseServices resposta);
    }

    public interface IResposta_newAppliancesForBuilding {
        public void onSuccess_BC();
        public void onFailure_BC(ResponseServices resposta);
    }

    public interface IResposta_updateAppliancesForBuilding {
        public void onSuccess_BC();
        public void onFailure_BC(ResponseServices resposta);
    }

    public interface IResposta_deleteAppliancesForBuilding {
        public void onSuccess_BC();
        public void onFailure_BC(ResponseServices resposta);
    }

    /**
     * onSuccess_BC carries nothing; the fetched tariff is read from the singleton's
     * buildingMaxTariff.
     */
    public interface IResposta_getMaxPowerForBuilding {
        public void onSuccess_BC();
        public void onFailure_BC(ResponseServices resposta);
    }

    /**
     * Unlike the other listeners here, the methods are named onSuccess and onFailure without the
     * _BC suffix, and onSuccess receives the Device parsed from the server reply.
     */
    public interface IResposta_updateDeviceForBuilding {
        public void onSuccess(Device device);
        public void onFailure(ResponseServices resposta);
    }

    public interface IResposta_newDeviceForBuilding {
        public void onSuccess_BC(Device device);
        public void onFailure_BC(ResponseServices resposta);
    }

    /**
     * onSuccess carries no data, because the body is the return value of
     * getDistributionDataByPeriod. onFailure receives null when no building is selected.
     */
    public interface IResposta_getDistributionDataByPeriod {
        public void onSuccess();
        public void onFailure(ResponseServices resposta);
    }

    /**
     * Same contract as IResposta_getDistributionDataByPeriod, for the solar distribution call.
     */
    public interface IResposta_getDistributionSolarDataByPeriod {
        public void onSuccess();
        public void onFailure(ResponseServices resposta);
    }

    public interface IResposta_deleteDeviceForBuilding {
        public void onSuccess_BC();
        public void onFailure_BC(ResponseServices resposta);
    }

    /**
     * Sends the delete with the building and meter ids as arguments. The local meters list of any
     * building is not updated here.
     */
    public static void deleteDeviceForBuilding(String IDBuilding, Device deviceInfo, IResposta_deleteDeviceForBuilding resposta) {
        ArrayList<UrlArgument> llistaArguments=new ArrayList<>();
        llistaArguments.add(new UrlArgument("buildings", IDBuilding));
        llistaArguments.add(new UrlArgument("meters", deviceInfo.meter_id+""));

        ResponseServices resposta_servidor = ServiceToolsV2.deleteObjectModel("", llistaArguments);

        if (resposta_servidor.responseOK()) {
            if(resposta!=null) resposta.onSuccess_BC();
        } else {
            if(resposta!=null) resposta.onFailure_BC(resposta_servidor);
        }
    }
}
