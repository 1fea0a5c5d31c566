/*
 * Holds app-wide session state in one eagerly created instance: the logged-in user, credentials,
 * device and appliance catalogs, element and tariff maps, and the device being configured. Screens
 * read and write the public fields directly or through the paired accessors. Group and building
 * selections are kept here as ids and also persisted through CredentialsCheck. Lookup methods
 * resolve those ids against the lists held by userData.
 */
package com.valrolia.Singleton;

import android.app.Activity;

import com.valrolia.mirubee.CredentialsCheck;
import com.valrolia.model.ApplianceType;
import com.valrolia.model.Building;
import com.valrolia.model.Country;
import com.valrolia.model.Device;
import com.valrolia.model.DeviceType;
import com.valrolia.model.Element;
import com.valrolia.model.Group;
import com.valrolia.model.PowerBuilding;
import com.valrolia.model.Question;
import com.valrolia.model.Tariffs;
import com.valrolia.model.User;

import java.util.ArrayList;
import java.util.HashMap;

public class SingletonMirubee {

    /**
     * Built when the class loads, so getInstance never returns null and every caller shares this
     * one object.
     */
    private static final SingletonMirubee INSTANCE = new SingletonMirubee();
    public boolean shouldUseLocalIP, isDirectUpdate,is123Configuration, isReconfigurarWifi,isSecondExecution;
    public  ArrayList<DeviceType> deviceTypes;
    public  HashMap<String,ApplianceType> applianceTypes;
    String userExt,keyExt,tockenSession,deviceMacWiBeee;
    User userData,userTemporal;
    HashMap elements,tariffs,second_clampElements;
    String deviceModelWiBeee, deviceIDWiBeee;
    DeviceType newDeviceTypeSelected;
    public Device deviceToUpdate;
    public boolean MostrarMensajeInfoPower= true;
    public ArrayList<Question> QuestionNotAnswered = null;
    public ArrayList<String> wifiConfiguration = new ArrayList<>();
    /**
     * Ids of the user's chosen group and building; 0 means nothing chosen yet, which
     * getBuildingSelected treats as a request to pick a default.
     */
    public int groupSelected ,buildingSelected;
    ArrayList<Country> countryList;
    public Device currentDeviceSelected ;
    public PowerBuilding buildingMaxTariff;


    /**
     * Private so getInstance is the only way in; userData starts as an empty User so the lookups
     * below can call its getters before any login data arrives.
     */
    private SingletonMirubee() {
        userData = new User();

    }
    /**
     * Updates the in-memory id and persists it with the given activity, so both copies stay in
     * step.
     */
    public void setGroupSelected(Activity activity,int group){
        groupSelected = group;
        CredentialsCheck.saveGroupSelected(activity,groupSelected);
    }
    /**
     * Returns the user's group whose id equals groupSelected, or null when the id is 0 or
     * negative, the group list is null or empty, or no group matches.
     */
    public com.valrolia.model.Group getGroupSelected(){
        if(groupSelected>0 && (userData.getGroups()!=null && userData.getGroups().size()>0)){
            for (com.valrolia.model.Group g:userData.getGroups())
                if(g.getId().equals(groupSelected)){
                    return g;
                }
        }
        return null;
    }
    public  void setBuildingSelected(Activity activity,int building){
        buildingSelected = building;
        CredentialsCheck.saveBuildingSelected(activity,buildingSelected);


    }
    /**
     * With a positive id, returns the matching building or null, with no fallback if none matches.
     * With id 0 and a non-empty list, it selects, persists and returns the last building: with
     * three buildings, index 2 is chosen and its id saved, so later calls take the first branch. A
     * negative id yields null.
     */
    public com.valrolia.model.Building getBuildingSelected(Activity activity) {
        if (buildingSelected > 0 && (userData.getBuildings() != null && userData.getBuildings().size() > 0)) {
            for (Building b : userData.getBuildings())
                if (b.getId().equals(buildingSelected)) {
                    return b;
                }
        } else if (buildingSelected == 0 && (userData.getBuildings() != null && userData.getBuildings().size() > 0)) {
            // Nothing selected yet: fall back to the last building and remember it
            int last = userData.getBuildings().size() - 1;
            // A null last entry leaves the selection at 0 and returns null.
            if (userData.getBuildings().get(last)!=null){
                setBuildingSelected(activity,userData.getBuildings().get(last).getId());
                return userData.getBuildings().get(last);
            }
        }
        return null;
    }

    /**
     * Linear scan that skips entries with a null type_id and returns the first match or null;
     * deviceTypes must be assigned before this is called.
     */
    public DeviceType getDeviceTypeById(String type_id) {
        for (DeviceType dt : deviceTypes) {
            if (dt.type_id!=null && dt.type_id.equals(type_id)) {
                return dt;
            }
        }
        return null;
    }

    /**
     * Copies the profile fields onto the existing userData object instead of replacing it, so its
     * groups and buildings and any references to it stay as they were.
     */
    public void refreshUserData(User userDataNew){
        userData.setId(userDataNew.getId());
        userData.setMail(userDataNew.getMail());
        userData.setPwd(userDataNew.getPwd());
        userData.setLanguage(userDataNew.getLanguage());
        userData.setCountry(userDataNew.getCountry());
        userData.setTimezone(userDataNew.getTimezone());
        userData.setAlias(userDataNew.getAlias());
        userData.setMain_account(userDataNew.getMain_account());


    }

    /**
     * Accessors use the field name: the no-argument form reads, the one-argument form writes.
     */
    public String userExt() {
        return userExt;
    }

    public void userExt(String userExt) {
        this.userExt = userExt;
    }

    public String keyExt() {
        return keyExt;
    }

    public void keyExt(String keyExt) {
        this.keyExt = keyExt;
    }

    public String tockenSession() {
        return tockenSession;
    }

    public void tockenSession(String tockenSession) {
        this.tockenSession = tockenSession;
    }

    public User userData() {
        return userData;
    }

    public void userData(User userData) {
        this.userData = userData;
    }

    public User userTemporal() {
        return userTemporal;
    }

    public void userTemporal(User userTemporal) {
        this.userTemporal = userTemporal;
    }

    public HashMap elements() {
        return elements;
    }

    public void elements(HashMap elements) {
        this.elements = elements;
    }
    /**
     * The int is boxed to an Integer key, so the map must be keyed by Integer; an absent id gives
     * null. elements must be assigned first.
     */
    public Element getElementByID(int id){
        return (Element) elements.get(id);
    }


    public HashMap getTariffs() {
        return tariffs;
    }

    public void tariffs(HashMap tariffs) {
        this.tariffs = tariffs;
    }
    /**
     * Same lookup as getElementByID, over the tariffs map.
     */
    public Tariffs getTariffsByID(int id){
        return (Tariffs) tariffs.get(id);
    }
    public static SingletonMirubee getInstance() {
        return INSTANCE;
    }

    public ArrayList<Country> getCountryList() {
        return countryList;
    }

    public void setCountryList(ArrayList<Country> countryList) {
        this.countryList = countryList;
    }

    public HashMap getSecond_clampElements() {
        return second_clampElements;
    }

    public void setSecond_clampElements(HashMap second_clampElements) {
        this.second_clampElements = second_clampElements;
    }

    public DeviceType getDeviceTypeConfiguration() {
        return newDeviceTypeSelected;
    }

    public void setDeviceTypeConfiguration(DeviceType deviceTypeConfiguration) {
        this.newDeviceTypeSelected = deviceTypeConfiguration;
    }

    public String getDeviceModelWiBeee() {
        return deviceModelWiBeee;
    }

    public void setDeviceModelWiBeee(String deviceModelWiBeee) {
        this.deviceModelWiBeee = deviceModelWiBeee;
    }

    public String getDeviceMacWiBeee() {
        return deviceMacWiBeee;
    }

    public void setDeviceMacWiBeee(String deviceMacWiBeee) {
        this.deviceMacWiBeee = deviceMacWiBeee;
    }

    public String getDeviceIDWiBeee() {
        return deviceIDWiBeee;
    }

    public void setDeviceIDWiBeee(String deviceIDWiBeee) {
        this.deviceIDWiBeee = deviceIDWiBeee;
    }

    /**
     * Compares the user's country code with each country's code, ignoring case, and returns the
     * first match's currency symbol; gives an empty string when countryList is null or nothing
     * matches.
     */
    public String getUserCurrency(){
        if (countryList!=null) {
            for (Country c : countryList) {
                if (userData.getCountry().equalsIgnoreCase(c.getCodeCountry()))
                    return c.getCurrency_symbol();
            }
        }
        return "";
    }
}
