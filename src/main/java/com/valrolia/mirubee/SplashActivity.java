/*
 * Splash screen that decides where the app starts. onCreate loads saved preferences, then takes
 * one of three paths: when offline it opens LoginActivity after 500 ms; when a user name and
 * password were saved it runs the Validate task; otherwise it fetches countries and opens
 * LoginActivity after 500 ms. Validate fetches countries and checks the credentials off the UI
 * thread, and its onPostExecute routes to New_Activity or to LoginActivity with a reason. Each
 * path finishes this activity, so back navigation does not return here.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.common.ConnectionResult;
import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.Utils.MyFirebaseInstanceIDService;
import com.valrolia.controller.UserController;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
     private ConnectionResult mConnectionResult;
     
    String sPreferenceUser = null;
    String sPreferencePassword = null;
    String sPreferenceLoginType = null;
    Context context;
    Activity activity;
    Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);
        
        context = getApplicationContext();
        activity = this;
        Main.MostrarQuestionsSiHay = true;
		
            //Recuperem del xml les preferencies de l'usuari amb login.

            String[] credentials = CredentialsCheck.loadPreferences(this);
            SingletonMirubee.getInstance().MostrarMensajeInfoPower = CredentialsCheck.getShowInfoRealTime(this);
            CredentialsCheck.loadGroupSelected(this);
            CredentialsCheck.loadBuildingSelected(this);

        // The offline check comes first, so saved credentials are never tried without a
        // connection.
        if (!Connectivity.isConnected(this)) {
            // The task runs on the Timer's background thread after 500 ms, keeping the splash
            // layout visible that long.
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    intent.putExtra(LoginActivity.CONST_CONTROL, LoginActivity.Control.NoHayInternet);
                    startActivity(intent);
                    finish();
                }
            };
            timer = new Timer();
            timer.schedule(tt, 500);
        }else if (credentials != null && credentials.length >= 4 && credentials[0] != null
                && credentials[2] != null && !credentials[0].equals("")
                && !credentials[2].equals("")){

            Utils.Escriure("Splash onCreate Preferences");
            // Preference layout: index 0 is the user name, 2 the password and 3 the login type;
            // the condition requires at least four entries and a non-empty name and password.
            sPreferenceUser = credentials[0];
            sPreferencePassword = credentials[2];
            sPreferenceLoginType = credentials[3];
            int iLoginTypeInt = Integer.parseInt(sPreferenceLoginType);
            // Validate reads the activity and context fields assigned earlier in onCreate, so
            // those assignments must stay before this call.
            new Validate(this).execute(sPreferenceUser,sPreferencePassword,sPreferenceLoginType);
        }else{
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // The country list is fetched inside the timer task, off the UI thread, before
                    // login opens.
                    UserController.getCountries();
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            };
            timer = new Timer();
            timer.schedule(tt, 500);
        }
    }

	
	@Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public SplashActivity() {
    }
        @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs on Validate's background thread. Only a 200 response saves the credentials, together
     * with the session token the singleton then holds, which lets onCreate find them on the next
     * launch.
     */
    private static ResponseServices ExecucioEnBackground(Activity act, String sUser, String sPassword, int iLoginType, String language,String googleToken) {
        ResponseServices respuesta;
        respuesta = UserController.validateCredentials(sUser, sPassword, iLoginType,language,googleToken);
        if (respuesta.getResponseCode() == 200) //Si el validate entra sin problema lo guardamos.
            CredentialsCheck.savePreferences(act, sUser, SingletonMirubee.getInstance().tockenSession(), sPassword, iLoginType);
        return respuesta;
    }

    /**
     * A 200 response fetches the Firebase token on a separate thread and opens New_Activity; both
     * branches open the same screen. A 401 response reports a bad login, and any other code
     * reports no server connection. A Google login is not validated here, so with no response
     * login opens with the Google alert.
     */
    private static void ExecucioOnPostExecute(Activity act, Context context, ResponseServices respuesta) {

        if (respuesta == null) {
            Intent intent = new Intent(act, LoginActivity.class);
            intent.putExtra(LoginActivity.CONST_CONTROL, LoginActivity.Control.GoogleNoConecta);
            act.startActivity(intent);
            act.finish();
        } else if (respuesta.getResponseCode() == 200) {
            // onPostExecute runs on the UI thread, so the Firebase token fetch gets its own thread
            // and the screen change does not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                     MyFirebaseInstanceIDService.MyGetToken(context,act);
                }
            }).start();

            if (Utils.getMiruboxInstalado()) {
                Intent intent = new Intent(act, New_Activity.class);
                act.startActivity(intent);
                act.finish();
            } else {
                Intent intent = new Intent(act, New_Activity.class);
                act.startActivity(intent);
                act.finish();
            }
        } else if (respuesta.getResponseCode() == 401) {
            Intent intent = new Intent(act, LoginActivity.class);
            intent.putExtra(LoginActivity.CONST_CONTROL, LoginActivity.Control.LoginIncorrect);
            act.startActivity(intent);
            act.finish();
        } else {
            Intent intent = new Intent(act, LoginActivity.class);
            intent.putExtra(LoginActivity.CONST_CONTROL, LoginActivity.Control.NoHayConexionServidor);
            act.startActivity(intent);
            act.finish();
        }
    }

    /**
     * Non-static, so it can use getResources and the outer activity and context fields.
     */
    private class Validate extends AsyncTask<String, Integer, Void> {
        private ResponseServices iRespuesta;
        private String googleToken = "";

        public Validate(Activity act){
            // The Google ID is read once, on the calling thread, and passed to every validation
            // call.
            googleToken = CredentialsCheck.getGoogleID(act);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.Escriure("Splash onPreExecute");
        }

        /**
         * params hold the user name, password and login type in the order onCreate passes them;
         * parseInt throws NumberFormatException when the type is not numeric.
         */
        protected Void doInBackground(String... params) {
            Utils.Escriure("Splash doInBackground");
            int iLoginTypeInt = Integer.parseInt(params[2]);
            String language = getResources().getString(R.string.language_code);
            UserController.getCountries();
            // Facebook and the other non-Google types make the same call.
            if (iLoginTypeInt != Constants.LoginGoogle){
                if (iLoginTypeInt == Constants.LoginFacebook) {
                    iRespuesta = ExecucioEnBackground(activity, params[0], params[1], iLoginTypeInt, language,googleToken);

                }else {
                    iRespuesta = ExecucioEnBackground(activity, params[0], params[1], iLoginTypeInt, language,googleToken);

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Utils.Escriure("Splash onPostExecute");
            // AsyncTask runs this on the UI thread after doInBackground, handing the stored result
            // to the shared routing.
            ExecucioOnPostExecute(activity, context, iRespuesta);
        }
    }
}
