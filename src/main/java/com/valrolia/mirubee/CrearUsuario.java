/*
 * Sign-up form fragment: it collects an email, a password typed twice, a country and acceptance of
 * the legal terms, checks them, and sends a new-account request off the main thread. The
 * create-account click validates the fields and, once the terms flag is set, calls
 * CrearNuevoUsuario. That method reads the fields again and hands a User built by CrearUsuario to
 * the UpdateData task. On a good response showUserCreated opens a dialog whose OK button starts
 * ValidateMail with the same email and password; on failure an error dialog shows the service
 * response. The terms flag and the commercial-consent value are fields shared by the checkbox
 * listeners and the sign-up path.
 */
package com.valrolia.mirubee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.UserController;
import com.valrolia.model.User;

import java.util.Locale;
import java.util.TimeZone;

public class CrearUsuario extends Fragment {
    private static final String TAG = "MainFragment";
    EditText logInEmail, logInPassword, logInRepetirPassword;
    TextView crear_cuenta;
    /**
     * Set only by the terms checkbox and reset to false each time the view is built; while it is
     * false, sign-up stops at the legal-terms dialog.
     */
    private boolean condicions_acceptades;
    /**
     * Commercial consent as 0 or 1, toggled by a checkbox that exists only in one build flavor and
     * copied into the User only in that same flavor.
     */
    private Integer commercial_check_acceptades = 0;
    ProgressDialog loading ;
    /**
     * Set by newInstance and replaced in onCreate by the application context; the checkbox
     * listeners and ValidateMail use it.
     */
    Context context;
    Spinner spinner_pais;


    /**
     * Builds the fragment with an empty arguments bundle and the given context.
     */
    public static CrearUsuario newInstance(Context context) {
        final CrearUsuario fragment = new CrearUsuario();
        fragment.context =context;
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set again from the host, for a fragment the system recreates without newInstance.
        context = getActivity().getApplicationContext();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_crear_usuario, container,
                false);

        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Alta usuario");

        logInEmail = view.findViewById(R.id.logInEmail);
        condicions_acceptades = false;
        final Activity act = getActivity();
        TextView CondicionsLegales = (TextView) view.findViewById(R.id.CondicionsLegals);
        CondicionsLegales.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The legal page path ends with the device's lowercase language code, such as en
                // or es, and the page opens in whichever app handles ACTION_VIEW.
                String url = "https://home.appvendor.example/legal/" + Locale.getDefault().getLanguage();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                act.startActivity(i);
            }
        });

        spinner_pais = view.findViewById(R.id.spinner_pais);
        // Fills the country spinner; CrearNuevoUsuario later uses its selected item id as the
        // index into the singleton country list.
        Utils.CargarSpinnerCountry(getActivity(), spinner_pais, R.layout.my_spinner_header, true);

        logInPassword = view.findViewById(R.id.logInPassword);
        logInRepetirPassword = view.findViewById(R.id.logInRepetirPassword);


        // When the language resource is Arabic, the password fields are aligned to the text end so
        // they follow right-to-left reading.
        if(getResources().getString(R.string.settings_language).equalsIgnoreCase("ar")) {
            logInPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            logInRepetirPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }


        crear_cuenta = (TextView) view.findViewById(R.id.crear_cuenta);
        crear_cuenta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String sUser="", sPass="", sPass2="";
                // Spaces are stripped from the email and written back into the field, so an entry
                // typed with spaces is both shown and sent without them.
                if(logInEmail.getText()!=null && !logInEmail.getText().toString().equals("")){
                    logInEmail.setText(logInEmail.getText().toString().replace(" ", ""));
                    sUser= logInEmail.getText().toString();
                }
                if(logInPassword.getText()!=null && !logInPassword.getText().toString().equals("")){
                    sPass= logInPassword.getText().toString();
                }
                if(logInRepetirPassword.getText()!=null && !logInRepetirPassword.getText().toString().equals("")){
                    sPass2= logInRepetirPassword.getText().toString();
                }
                // An empty email or password stops here. The repeat field is left to the match
                // check, so an empty repeat with a filled password fails as a mismatch.
                if(sUser.equals("") ||  sPass.equals("")){
                    Toast.makeText(getActivity(), getResources().getString(R.string.entra_usuario_contraseña), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!sPass.equals(sPass2)){
                    Toast.makeText(getActivity(), getResources().getString(R.string.contraseñas_diferentes), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without accepted terms, the legal-terms dialog is shown and no request is sent;
                // the user must tick the checkbox and click again.
                if (!condicions_acceptades) {
                    openCondionesLegales();
                    return;
                }
                // CrearNuevoUsuario reads and checks the fields again before building the request.
                CrearNuevoUsuario();
            }
        });

        FrameLayout FrameRegister = view.findViewById(R.id.FrameRegister);
        // Switches the host to the login screen; the host activity must be a LoginActivity.
        FrameRegister.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                LoginActivity act = (LoginActivity) getActivity();
                act.OpenLogin();
            }
        });

        FrameLayout FrameDemo = view.findViewById(R.id.FrameDemo);
        FrameDemo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                String sUser="demo@demo-account.example", sPass="DEMO_PASSWORD";
                // Logs in with a fixed demo account through the same ValidateMail task that
                // follows a successful sign-up, skipping the form and its checks.
                new ValidateMail(getActivity(),context,loading, false).execute(sUser,sPass, Constants.LoginMail.toString(), "1");
            }
        });

        // The commercial-consent checkbox and the link-enabled text are wired only in build
        // flavors whose name contains a fixed string; other flavors leave those views untouched.
        if(BuildConfig.FLAVOR.contains("iberdrola")){
            final ImageView checkboxDummy = (ImageView) view.findViewById(R.id.checkboxDummy);
            checkboxDummy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    commercial_check_acceptades = (commercial_check_acceptades==0)? 1:0;
                    if(commercial_check_acceptades==1)
                        checkboxDummy.setImageDrawable(Utils.MyGetDrawable(context, R.drawable.check_on));
                    else
                        checkboxDummy.setImageDrawable(Utils.MyGetDrawable(context, R.drawable.check_off));
                }
            });
            final TextView LlegirAcceptar1 = (TextView) view.findViewById(R.id.LlegirAcceptar1);
            // LinkMovementMethod makes the links inside that text clickable.
            LlegirAcceptar1.setMovementMethod(LinkMovementMethod.getInstance());
        }

        final ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
        checkbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap flips the flag and swaps the icon to match the new value.
                condicions_acceptades = !condicions_acceptades;
                if(condicions_acceptades)
                    checkbox.setImageDrawable(Utils.MyGetDrawable(context, R.drawable.check_on));
                else
                    checkbox.setImageDrawable(Utils.MyGetDrawable(context, R.drawable.check_off));

            }
        });

        return view;
    }

    /**
     * Shows the legal-terms notice as a non-cancellable dialog whose only button just dismisses
     * it; it does not set the terms flag.
     */
    private void openCondionesLegales() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.condiciones_legales));
        alertDialogBuilder.setMessage(getActivity().getResources().getString(R.string.condiciones_legales_contenido));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.show();
        // The message view exists only after the dialog has been shown, so centering and the
        // bundled font are applied after show().
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Re-reads the three fields without stripping spaces and repeats the empty and mismatch
     * checks. It then sends the email, password, resource language, selected country code and mail
     * login type to CrearUsuario.
     */
    public void CrearNuevoUsuario(){

        String sUser="", sPass="", sPass2="";
        if(logInEmail.getText()!=null && !logInEmail.getText().toString().equals("")){
            sUser= logInEmail.getText().toString();
        }
        if(logInPassword.getText()!=null && !logInPassword.getText().toString().equals("")){
            sPass= logInPassword.getText().toString();
        }
        if(logInRepetirPassword.getText()!=null && !logInRepetirPassword.getText().toString().equals("")){
            sPass2= logInRepetirPassword.getText().toString();
        }

        if(sUser.equals("") ||  sPass.equals("")){
            Toast.makeText(getActivity(), getResources().getString(R.string.entra_usuario_contraseña), Toast.LENGTH_SHORT).show();
            return;
        }
        if(!sPass.equals(sPass2)){
            Toast.makeText(getActivity(), getResources().getString(R.string.contraseñas_diferentes), Toast.LENGTH_SHORT).show();
            return;
        }


        // The selected item id, cast to int, indexes SingletonMirubee's country list, so the
        // spinner must list countries in that list's order; appending "" turns the country code
        // into a String.
        CrearUsuario(sUser,sPass, getResources().getString(R.string.settings_language), SingletonMirubee.getInstance().getCountryList().get((int)spinner_pais.getSelectedItemId()).getCodeCountry() + "", Constants.LoginMail);

    }

    /**
     * Builds the User with the device's time-zone id and adds the consent value only in the
     * matching flavor. It then starts UpdateData and returns at once; the result arrives in
     * onPostExecute.
     */
    private void CrearUsuario(String sUser, String sPass, String language, String Country, Integer LoginType) {
        User u=User.createNewUser(sUser, sPass, language,Country,LoginType, TimeZone.getDefault().getID());

        if (BuildConfig.FLAVOR.contains("iberdrola"))
            u.setCommercialCheck(commercial_check_acceptades);

        UpdateData updateData = new UpdateData();
        updateData.execute(u);

    }

    /**
     * Runs the create-account call off the main thread and keeps the email and password in fields
     * so onPostExecute can pass them to the success dialog.
     */
    private class UpdateData extends AsyncTask<User, Integer, Void> {
        boolean bOk;
        String sUser, sPass;
        private ResponseServices rp;

        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before each run, so onPostExecute reports failure unless doInBackground
            // reached a good response.
            bOk=false;
        }
        @Override
        protected Void doInBackground(User... u) {

            final User user = u[0];
            sUser = user.getMail();
            sPass = user.getPwd();

            // Sends the mail, password, language, country, time zone and commercial check; the
            // login type held in the User is not passed on.
            rp = UserController.createNewUser(sUser,
                    sPass,
                    user.getLanguage(),
                    user.getCountry(),
                    user.getTimezone(),
                    user.getCommercialCheck());

            bOk= rp.responseOK();
            return null;
        }
        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            // Nothing is shown once the form has left its activity.
            if (!isAdded()) return;
            if (bOk) {
                showUserCreated(getActivity(), sUser,sPass);
            } else {    //error !!!
                // The error dialog gets the full service response together with the fallback
                // message text.
                Utils.mostrarOneButton_Error(getActivity(),
                        rp,
                        getResources().getString(R.string.error_crear_usuario));
            }
        }
    }

    /**
     * Non-cancellable success dialog. Its OK button is the only way on, and it logs the new user
     * in through ValidateMail with the same email and password and the mail login type.
     */
    public void showUserCreated(final Activity activity, final String sUser, final String sPass) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(activity.getResources().getString(R.string.newUserOK));
        alertDialogBuilder.setMessage(activity.getResources().getString(R.string.newUserInstructions));

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new ValidateMail(activity,context,loading, false).execute(sUser,sPass, Constants.LoginMail.toString(), "1");
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.show();
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf"));
        alertDialog.show();

    }
}
