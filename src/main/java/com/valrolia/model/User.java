/*
 * Represents an account user with login, locale and mobile-device fields, plus its buildings and
 * groups. createNewUser prepares a registration payload, and getUserJSON serialises the fields
 * into a hand-built JSON body. setUserJSON fills the profile fields from a server response, and
 * isWithMainAccount and getUserID_String derive values from the stored fields.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONObject;

public class User implements Parcelable {



    Integer id;
    String mail;
    String pwd;
    String language;
    String country;
    String timezone;
    String alias;
    String main_account;
    String mobile_id;
    ArrayList<Building> buildings;
    ArrayList<Group> groups;
    Integer notifications;
    Integer account_id;
    Integer mobile_status;
    Integer mobile_system;
    Integer commercial_check;
    String name;

    /**
     * Returns the id as decimal text, e.g. 42 gives "42", or null when no id is set. After
     * setUserJSON the id is never null, so a response without an id yields "0".
     */
    public String getUserID_String() {
        if(id==null)
            return null;
        return id+"";
    }
    /**
     * Sets only mail, password, language, country, mobile system and timezone. id stays null, and
     * getUserJSON writes it as a bare null.
     */
    public static User createNewUser(String mail, String pwd, String desired_lang, String country, Integer systemType,String timezone) {
        User result=new User();
        result.mail=mail;
        result.pwd=pwd;
        result.language=desired_lang;
        result.country=country;
        result.mobile_system=systemType;
        result.timezone=timezone;
        return result;
    }

    public User() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMain_account() {
        return main_account;
    }

    public void setMain_account(String main_account) {
        this.main_account = main_account;
    }

    public String getMobile_id() {
        return mobile_id;
    }

    public void setMobile_id(String mobile_id) {
        this.mobile_id = mobile_id;
    }

    public Integer getNotifications() {
        return notifications;
    }

    public void setNotifications(Integer notifications) {
        this.notifications = notifications;
    }

    public Integer getMobile_status() {
        return mobile_status;
    }

    public void setMobile_status(Integer mobile_status) {
        this.mobile_status = mobile_status;
    }

    public ArrayList<Building> getBuildings() {
        return buildings;
    }

    public void setBuildings(ArrayList<Building> buildings) {
        this.buildings = buildings;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }

    public void setAccount_id(Integer account_id) {
        this.account_id = account_id;
    }

    public Integer getAccount_id() {
        return account_id;
    }

    public Integer getMobile_system() {
        return mobile_system;
    }

    public void setMobile_system(Integer mobile_system) {
        this.mobile_system = mobile_system;
    }

    public Integer getCommercialCheck() {
        return commercial_check;
    }

    public void setCommercialCheck(Integer commercialCheck) {
        this.commercial_check = commercialCheck;
    }

    // Quoted and escaped JSON string; a null value is written as "null"
    private static String jsonString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    public String getUserJSON() {
        // An alias holding the text "false" is written as the JSON boolean false instead of a
        // quoted string. Any other alias, including null, goes through jsonString.
        String aliasJson="false".equals(alias)?"false":jsonString(alias);
        // id is concatenated unquoted, so a null id becomes JSON null. notifications,
        // mobile_status and mobile_system are wrapped in quotes and travel as strings, e.g.
        // "notifications":"1", or "null" when unset. The other strings are escaped by
        // JSONObject.quote.
        String jsonBodyUser = "{\"id\":" + id + ",\"mail\":" + jsonString(mail) + ",\"pwd\":" + jsonString(pwd) + ",\"language\":" + jsonString(language) + ",\"country\":" + jsonString(country)
                + ",\"timezone\":" + jsonString(timezone) + ",\"alias\":"
                + aliasJson + ",\"main_account\":" + jsonString(main_account) + ",\"mobile_id\":"
                + jsonString(mobile_id) + ",\"notifications\":\"" + notifications + "\",\"mobile_status\":\""
                + mobile_status + "\",\"mobile_system\":\"" + mobile_system + "\"}";
        return jsonBodyUser;
    }

    /**
     * optInt and optString never return null: a missing id or account_id becomes 0, and a missing
     * text field becomes an empty string. Fields not read here, such as pwd, alias and
     * main_account, keep their current values.
     */
    public void setUserJSON(JSONObject infoUserJsonOBJ) {
        this.id=infoUserJsonOBJ.optInt("id");
        this.mail=infoUserJsonOBJ.optString("email");
        this.language=infoUserJsonOBJ.optString("language");
        this.country=infoUserJsonOBJ.optString("country");
        this.timezone=infoUserJsonOBJ.optString("timezone");
        this.name=infoUserJsonOBJ.optString("name");
        this.account_id=infoUserJsonOBJ.optInt("account_id");
    }

    /**
     * True when main_account is set to anything other than the text "false", including an empty
     * string.
     */
    public boolean isWithMainAccount() {
        return main_account!=null && !"false".equals(main_account);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
