package com.valrolia.Utils;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valrolia.mirubee.CredentialsCheck;
import com.valrolia.mirubee.Utils;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    /**
     * Static, so the flag lasts for the process. It makes FirebaseApp.initializeApp run at most
     * once per process.
     */
    private static boolean initialize_done =false;
   Activity activity;
    /**
     * Called if InstanceID token is updated, including when it is initially generated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }
    /**
     * Hook for passing the refreshed token on; currently does nothing.
     */
    private void sendRegistrationToServer(String token) {
    }
    /**
     * initializes the primary [.FirebaseApp] instance.
     *
     */
    private static void initializeApp(Context context){
        if(!initialize_done){
            FirebaseApp.initializeApp(context);
            initialize_done =true;
        }
    }

    // fetches the token and stores it in the preferences
    public static String MyGetToken(Context context,Activity activity)
    {
        // The token may be "" or null, and it is stored either way.
        String token = getFirebaseToken(context);
        storeRegistrationId(activity,context, token);
        return token;
    }
    /**
     * get Firebase instance id token
     *
     * @param ctx application context
     * @return registration id, or an empty string if it could not be read
     */
    public static String getFirebaseToken(final Context ctx)
    {
        initializeApp(ctx);
        String token="";
        // If getToken throws, "" is returned. A null from getToken is returned as null.
        try {
            token= FirebaseInstanceId.getInstance().getToken();
        }catch (Exception e){
        }
        return token;
    }
    /**
     * Stores the registration id and app versionCode in the
     * application's preferences.
     *
     * @param activity
     *            activity used to save the preferences.
     * @param context
     *            application's context.
     * @param REG_ID
     *            registration id
     */
    public static void storeRegistrationId(Activity activity,Context context, String REG_ID)
    {
        // Stores the app version first, then the id. Both are written through the activity
        // argument.
        CredentialsCheck.savePreferencesAppVersion(activity, Utils.getAppVersion(context));
        CredentialsCheck.savePreferencesGoogleID(activity,REG_ID);
        Utils.Escriure("TOKKKEN storeRegistrationId");
    }

}
