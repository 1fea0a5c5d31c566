package com.valrolia.mirubee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.Utils.MyFirebaseInstanceIDService;
import com.valrolia.controller.UserController;

/**
 * Clase que se encarga de validar el mail y la contraseña de un usuario.
 *
 */
public class ValidateMail extends AsyncTask<String, Integer, Void> {
    private Activity act;
    private Context context;
    private ProgressDialog loading;
    private ResponseServices iRespuesta;
    private String googleToken;
    private boolean bTieneConnexion;
    private int iLoginType;
    private boolean shouldShowLoginScreen;
    private boolean FromNewActivity = false;

    /**
     * When value is true the dialog passed in is dropped, so no progress is shown and a successful
     * validation does not navigate.
     */
    public ValidateMail(Activity a, Context c, ProgressDialog p, boolean value) {
        act = a;
        context = c;
        loading = p;
        FromNewActivity = value;
        googleToken = CredentialsCheck.getGoogleID(a);
        if (FromNewActivity) loading = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        iRespuesta = null;
        if (loading != null) {
            if (!loading.isShowing()) loading.show();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        // Without a connection the params are not parsed and iRespuesta stays null. Only the
        // offline branch of ExecucionOnPostExecute reads nothing from it.
        bTieneConnexion = Connectivity.isConnected(act);
        if (bTieneConnexion) {
            // Throws NumberFormatException if params[2] is not an integer.
            iLoginType = Integer.parseInt(params[2]);
            shouldShowLoginScreen = params[3].equalsIgnoreCase("1");
            iRespuesta = ValidateMail.ExecucionEnBackground(act, params[0], params[1], iLoginType, act.getResources().getString(R.string.language_code), this.googleToken);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (loading != null) {
            if(loading.isShowing()) loading.dismiss();
        }
        // FromNewActivity is passed as isInteracted.
        ValidateMail.ExecucionOnPostExecute(act, context, act.getResources(), bTieneConnexion, iRespuesta, iLoginType, FromNewActivity, shouldShowLoginScreen);
    }

    /**
     * Método encargado de realizar la validación del mail y la contraseña del usuario.
     *
     * @param act                Actividad desde donde se llama.
     * @param email              Mail del usuario.
     * @param pass               Contraseña del usuario.
     * @param loginType          Tipo de login seleccionado.
     * @param languageIdentifier Identificador del idioma.
     * @param googleToken        Token google.
     * @return Respuesta del servicio.
     */
    public static ResponseServices ExecucionEnBackground(Activity act, String email, String pass, int loginType, String languageIdentifier, String googleToken) {
        ResponseServices response = UserController.validateCredentials(email, pass, loginType, languageIdentifier, googleToken);
        // Preferences are written only on a successful response, together with the session token
        // read from the singleton after the call.
        if (response.responseOK()) {
            // Guardar los datos correctos en las preferencias
            CredentialsCheck.savePreferences(act, email, SingletonMirubee.getInstance().tockenSession(), pass, loginType);
        }
        return response;
    }

    /**
     * Método posten el que se tratan los resultados obtenidos en la validación.
     *
     * @param act                  Actividad desde donde se llama.
     * @param context              Contexto de la estación desde donde se llama.
     * @param resources            Strings obtenidos desde resources.
     * @param bTieneConnexion      Valor booleano que contiene si hay conexion disponible o no.
     * @param iRespuesta           Respuesta del servicio, contiene datos en caso de que el inicio de sesión sea válido.
     * @param iLoginType           Tipo de login que se ha seleccionado.
     * @param isInteracted         Si es true, no se navega tras una validación correcta.
     * @param showLoginScreenOnErr Valor booleano que marca si hay que mostrar la pantalla de Login en caso de error.
     */
    public static void ExecucionOnPostExecute(Activity act, final Context context, Resources resources, boolean bTieneConnexion, ResponseServices iRespuesta, int iLoginType, boolean isInteracted, boolean showLoginScreenOnErr) {
        // Si hay conexion a internet
        if (bTieneConnexion) {
            // Si los datos son correctos
            if (iRespuesta.getResponseCode() == 200) {
                // Navigation happens only for a non-interactive validation. The token fetch runs
                // on its own thread so it does not block the UI thread.
                if (!isInteracted) {

                    new Thread(new Runnable() {
                        public void run() {
                            MyFirebaseInstanceIDService.MyGetToken(context, act);
                        }
                    }).start();

                    if (Utils.getMiruboxInstalado()) {

                        act.startActivity(new Intent(act, New_Activity.class));
                        act.finish();

                    } else {

                        act.startActivity(new Intent(act, New_Activity.class));
                        act.finish();

                    }

                }
                // Si no coinciden vamos a Login directamente
            } else if (iRespuesta.getResponseCode() == 401) {

                // A non-null object response is cast to String and shown as the server's message.
                // Any other type throws ClassCastException.
                if (iRespuesta.getObjectResponse() != null) {//Error reponse
                    String token = (String) iRespuesta.getObjectResponse();
                    Utils.mostrarOneButtonText(act, resources.getString(R.string.errorTitle), token);

                } else if (showLoginScreenOnErr) {

                    Intent intentLogin = new Intent(act, LoginActivity.class);
                    intentLogin.putExtra(LoginActivity.CONST_CONTROL, LoginActivity.Control.LoginIncorrect);//Saved data incorrect
                    act.startActivity(intentLogin);
                    act.finish();

                } else if (iRespuesta.getResponseCode() != 401) {

                    Utils.mostrarOneButtonText(act, resources.getString(R.string.conexion), resources.getString(R.string.no_conexion_internet));

                } else {

                    Intent intentLogin = new Intent(act, LoginActivity.class);
                    intentLogin.putExtra(LoginActivity.CONST_CONTROL, LoginActivity.Control.LoginIncorrect);//Saved data incorrect
                    act.startActivity(intentLogin);
                    act.finish();

                }

            } else {

                // For codes other than 200 and 401, the server's message is shown if present,
                // otherwise a generic server-connection message.
                if (iRespuesta.getObjectResponse() != null) {

                    String objectMessage = (String) iRespuesta.getObjectResponse();
                    Utils.mostrarOneButtonText(act, resources.getString(R.string.errorTitle), objectMessage);

                } else {

                    Utils.mostrarOneButtonText(act, resources.getString(R.string.conexion), resources.getString(R.string.no_conexion_servidor));

                }

            }

            // Si no hay conexion a internet
        } else {

            // While connected to the device network, the no-internet message is not shown.
            if (!WifiConfigurationUtilities.getisConnectedWibee()) {
                Utils.mostrarOneButtonText(act, resources.getString(R.string.conexion), resources.getString(R.string.no_conexion_internet));
            }
        }
    }
}
