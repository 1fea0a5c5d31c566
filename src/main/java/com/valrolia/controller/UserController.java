/*
 * Wraps the user account REST calls and loads their results into the shared app singleton.
 * modifyUser sends a parameter map as a PUT to "me", and createNewUser sends one as a POST to
 * "register". getCountries parses the country array into the singleton's list. validateCredentials
 * runs the login sequence: it checks the credentials, then requests the user, that user's groups
 * and buildings, and each building's meters, storing each result in the singleton as it goes. Each
 * request runs on the calling thread, so a caller blocks until every request of a method has
 * returned.
 */
package com.valrolia.controller;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.BuildConfig;
import com.valrolia.mirubee.Constants;
import com.valrolia.model.Building;
import com.valrolia.model.Country;
import com.valrolia.model.Device;
import com.valrolia.model.Group;
import com.valrolia.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserController {

    /**
     * Sends the current user's email with the new language, country and time zone. The callback,
     * if not null, is invoked directly on the calling thread once the request returns; a null
     * callback drops the result.
     */
    public static void modifyUser(String lenguaje,String pais,String timeZone,
                                  final IResposta_modifyUser callback) {

        Map<String, Object> params = new HashMap<>();
        // The email is read from the user data held by the singleton, which validateCredentials
        // fills on login.
        params.put("email",SingletonMirubee.getInstance().userData().getMail());
        params.put("name","");
        params.put("language",lenguaje);
        params.put("country",pais);
        params.put("timezone",timeZone);
        params.put("account_id", Constants.account_id_Mirubee);

        ResponseServices responseServices = ServiceToolsV2.putObjectModel("me",null, params);
        if (responseServices.responseOK()) {

            if (callback != null) callback.onSuccess();
        } else {

            if (callback != null) callback.onFailure(responseServices);

        }
    }

    public static ResponseServices createNewUser(String email, String passwd, String lenguaje,String pais,
                                                 String timeZone, Integer _commercial_check) {

        Map<String, Object> params = new HashMap<>();

        params.put("email", email);
        params.put("password", passwd);
        params.put("name", "");
        params.put("language", lenguaje);
        params.put("country", pais);
        params.put("timezone", timeZone);
        params.put("account_id", Constants.account_id_Mirubee);

        // Paràmetre de les condicions del comercial
        if (BuildConfig.FLAVOR.contains("iberdrola")) {
            params.put("commercial_check",_commercial_check);
        }

        // The response is returned unchanged, so the caller must check its status itself.
        ResponseServices responseServices = ServiceToolsV2.postObjectModel( "register",null,params);

        responseServices.responseOK();
        return responseServices;

    }


    //---------------------------------------------------------------------
    public interface IResposta_modifyUser {
        void onSuccess();

        void onFailure(ResponseServices responseServices);
    }


    /**
     * Returns a new 200 or 400 response instead of the server's own, so the server's error details
     * are not passed on to the caller.
     */
    public static ResponseServices getCountries() {
        // Carrega la llista de països i la desa al singleton

        ResponseServices responseServices = ServiceToolsV2.getObjectModel("countries", null);
        if (responseServices.responseOK()) {
            ArrayList<Country> arrayCountry = new ArrayList<>();
            JSONArray jsArray = responseServices.getResponseMessageArray() ;
            // Any element that is not a JSON object makes the whole call return 400 before the
            // singleton is touched, so a partly parsed list is never stored.
            for (int i = 0; i < jsArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsArray.getJSONObject(i);
                    Country cnt = new Country();
                    cnt.setCountryJSON(jsonObject);
                    arrayCountry.add(cnt);
                } catch (JSONException e) {
                    return new ResponseServices(400);
                }
            }

            // An empty array still yields 200 but leaves the previously stored country list in
            // place.
            if (arrayCountry.size()>0)  SingletonMirubee.getInstance().setCountryList(arrayCountry);

            return new ResponseServices(200);
        } else {

            return new ResponseServices(400);
        }
    }




    /**
     * Returns 401 when user or password is null. Otherwise it returns the failing response of the
     * credential, "me" or "buildings" request, or a new 200 once every step has succeeded.
     */
    public static ResponseServices validateCredentials(String user, String password, int changePassword,String idApp,String tk) {
        if (user != null && password != null) {

            ResponseServices responseServices = ServiceToolsV2.validateCredentials(user, password, idApp, tk);

            if (responseServices.responseOK()) {

                // The outcome of these two requests does not change what this method returns.
                DeviceController.getDeviceType(null);
                DeviceController.getAppliancesType(null);



                // The user record is stored before groups and buildings are read, because both
                // later requests filter by its id, and setGroups and setBuildings act on the
                // stored user data.
                ResponseServices responseServices2 = ServiceToolsV2.getObjectModel("me", null);
                if (responseServices2.responseOK()) {

                    User oUserData = new User();
                    oUserData.setUserJSON(responseServices2.getResponseMessage());
                    SingletonMirubee.getInstance().refreshUserData(oUserData);
                    ArrayList<UrlArgument> members = new ArrayList<>();
                    // This same "users" argument list filters both the groups request and the
                    // buildings request.
                    members.add(new UrlArgument("users", oUserData.getId().toString()));
                ResponseServices responseServices3 = ServiceToolsV2.getObjectModel("building_groups", members);
                // A failed groups request is not treated as a login failure: the groups are simply
                // not set, and loading continues with buildings.
                if (responseServices3.responseOK()) {
                    ArrayList<Group> listGroups = new ArrayList<Group>();
                    for (int i = 0; i < responseServices3.getResponseMessageArray().length(); i++) {
                        Group oGroup = new Group();
                        oGroup.setJSON(responseServices3.getResponseMessageArray().optJSONObject(i));
                        listGroups.add(oGroup);
                    }

                    SingletonMirubee.getInstance().userData().setGroups(listGroups);

                }




                    ResponseServices responseServices4 = ServiceToolsV2.getObjectModel("buildings", members);

                    if (responseServices4.responseOK()) {


                        ArrayList<Building> listBuildings = new ArrayList<Building>();
                        for (int i = 0; i < responseServices4.getResponseMessageArray().length(); i++) {
                            Building oBuilding = new Building();
                            oBuilding.setBuildingJSON(responseServices4.getResponseMessageArray().optJSONObject(i));

                            // Each building triggers its own meters request keyed by its id, so a
                            // user with 3 buildings costs 3 extra requests before the method
                            // returns.
                            ArrayList<UrlArgument> members2 = new ArrayList<UrlArgument>();
                            members2.add(new UrlArgument("buildings", oBuilding.getId().toString()));

                            ResponseServices responseServices5 = ServiceToolsV2.getObjectModel("meters", members2);
                            ArrayList<Device> listDevices = new ArrayList<Device>();
                            for (int j = 0; j < responseServices5.getResponseMessageArray().length(); j++) {
                                Device oDevice = new Device();
                                oDevice.setDeviceJSON(responseServices5.getResponseMessageArray().optJSONObject(j));

                                listDevices.add(oDevice);
                            }

                            oBuilding.meters = listDevices;

                            listBuildings.add(oBuilding);
                        }

                        // Buildings are stored only after every building has its meters attached.
                        SingletonMirubee.getInstance().userData().setBuildings(listBuildings);

                            return new ResponseServices(200);
                    }
                    else {
                        return responseServices4;
                    }
                } else {

                    return responseServices2;
                }
            } else {

                return responseServices;

            }
        }

        return new ResponseServices(401);
    }
}
