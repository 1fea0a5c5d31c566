/*
 * Static helpers that read and write the user's session and display settings in the private
 * shared-preferences file named MIRUBEE. Each value lives under its own key: saved credentials,
 * login type, the selected group and building, two display flags, a stored Google id and an app
 * version. Every save uses commit(), which writes to disk before it returns. The group and
 * building loaders copy the stored value into SingletonMirubee instead of returning it, so they
 * must run before code reads those singleton fields. deletePreferences clears the credential and
 * setting keys but keeps the group and building selections.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.content.SharedPreferences;

import com.valrolia.Singleton.SingletonMirubee;

public class CredentialsCheck {


    /**
     * Returns four strings: user, stream id, password and login type as text. When user or
     * password is missing, all four stay null. idStream may be null even when the others are set,
     * and the login type defaults to the mail type.
     */
    public static String[] loadPreferences( Activity activity )
    {
        String login[] = new String[4];
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        String user     = sp.getString("user", null);
        String idStream = sp.getString("idStream", null);
        String password = sp.getString("password", null);
        Integer loginType = sp.getInt("loginType", Constants.LoginMail);
        if (user != null && password != null) {
            login[0] = user;
            login[1] = idStream;
            login[2] = password;
            login[3] = loginType.toString();
        }
        return login;
    }

    /**
     * Falls back to the mail login type when none was saved.
     */
    public static int loadLoginType( Activity activity )
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        return sp.getInt("loginType",  Constants.LoginMail.intValue());
    }

    /**
     * Stores all four credential values in one commit, so a later loadPreferences sees them
     * together.
     */
    public static void savePreferences( Activity activity, String user, String idStream, String password, int loginType)
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("user", user);
        ed.putString("idStream", idStream);
        ed.putString("password", password);
        ed.putInt("loginType", loginType);
        ed.commit();
    }


    /**
     * With nothing stored, the singleton gets 0.
     */
    public static void loadGroupSelected( Activity activity )
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        int groupSelected    = sp.getInt("group_selected", 0);
        SingletonMirubee.getInstance().groupSelected = groupSelected;
    }

    public static void saveGroupSelected( Activity activity, int groupSelected )
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("group_selected", groupSelected);
        ed.commit();
    }

    /**
     * Same as loadGroupSelected, but for the building index; it also defaults to 0.
     */
    public static void loadBuildingSelected( Activity activity )
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        int buldingSelected    = sp.getInt("building_selected", 0);
        SingletonMirubee.getInstance().buildingSelected = buldingSelected;
    }

    public static void saveBuildingSelected( Activity activity, int buildingSelected )
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("building_selected", buildingSelected);
        ed.commit();
    }


    /**
     * Defaults to true, so the real-time info is shown until it is turned off.
     */
    public static boolean getShowInfoRealTime( Activity activity )
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        return sp.getBoolean("show_info_realtime", true);
    }
    public static void savePreferencesShowInfoRealTime( Activity activity, boolean showInfoRealtime)
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("show_info_realtime", showInfoRealtime);
        ed.commit();
    }

    /**
     * Defaults to false when never saved.
     */
    public static boolean getIconAlarmCheck( Activity activity )
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        return sp.getBoolean("icon_alarm_check", false);
    }
    public static void savePreferencesIconAlarmCheck( Activity activity, boolean iconAlarmCheck )
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("icon_alarm_check", iconAlarmCheck);
        ed.commit();
    }

    /**
     * Returns an empty string, not null, when no id was saved.
     */
    public static String getGoogleID( Activity activity )
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        String googleID = sp.getString("google_id", "");
        return googleID;
    }

    public static void savePreferencesGoogleID( Activity activity, String googleID)
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("google_id", googleID);
        ed.commit();
    }

    /**
     * Integer.MIN_VALUE means no version has been saved, so any real stored version compares
     * greater.
     */
    public static int getAppVersion( Activity activity )
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        int appVersion = sp.getInt("app_version", Integer.MIN_VALUE);
        return appVersion;
    }
    public static void savePreferencesAppVersion( Activity activity, int appVersion)
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("app_version", appVersion);
        ed.commit();
    }

    /**
     * group_selected and building_selected are not removed, so they survive this call.
     */
    public static void deletePreferences(Activity activity)
    {
        SharedPreferences sp = activity.getSharedPreferences("MIRUBEE",0);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove("user");
        ed.remove("idStream");
        ed.remove("password");
        ed.remove("loginType");
        ed.remove("show_info_realtime");
        ed.remove("icon_alarm_check");

        ed.remove("google_id");
        ed.remove("app_version");

        ed.commit();
    }
}
