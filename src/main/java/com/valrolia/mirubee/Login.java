/*
 * Shows the login screen inside LoginActivity and starts every sign-in through ValidateMail. When
 * the view is built it first wires the controls, then reads the host's launching intent for a
 * LoginActivity.Control value and, for four of the five values, shows a modal alert about the
 * failed connection. The login button and the demo frame both run ValidateMail with one shared
 * progress dialog. The two password-reset controls open a web page, and the register frame asks
 * the host to swap in the account-creation screen. The fragment depends on its host being a
 * LoginActivity: onCreate casts getActivity() to it, and the controls call back into it.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

public class Login extends Fragment {


	private FrameLayout FrameRegister;
	private ConnectionResult mConnectionResult;


	private EditText txtUser;
	private EditText txtPassword;
	private TextView btnLogin;
	private TextView txtRecordarPassword;
	private LinearLayout frameRecordarContraseña;
	/**
	 * Built once in InicializarControles and handed to each ValidateMail run from this screen, so
	 * both login paths share the same dialog.
	 */
	ProgressDialog loading;
	/**
	 * Set by newInstance and again in onCreate; it owns the dialogs and supplies the launching
	 * intent's extras.
	 */
	private LoginActivity act;
    Context context;
	private static final String TAG_FACE = "FaceLogin";


	/**
	 * Create instances only through this method. context and act are plain fields rather than
	 * entries in the empty argument Bundle; onCreate sets them again from the host, for a
	 * fragment the system recreates with the empty constructor.
	 */
	public static Login newInstance(Context context, LoginActivity act) {

        Login fragment = new Login();

        fragment.context = context;
        fragment.act = act;

        Bundle args = new Bundle();


        fragment.setArguments(args);
        return fragment;

    }

	public Login() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than LoginActivity. The application context stays valid beyond this activity's lifetime.
		act = (LoginActivity) getActivity();
		context = act.getApplicationContext();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login, container, false);

		// Runs before the extras check, so loading and every listener exist whatever the launching
		// intent holds.
		InicializarControles(view, act);

		Bundle bundle = act.getIntent().getExtras();

		// A missing bundle or a missing CONST_CONTROL extra shows no dialog; the cast below throws
		// if the extra is anything but a Control.
		if (bundle != null && bundle.get(LoginActivity.CONST_CONTROL) != null) {
				
				LoginActivity.Control control = (LoginActivity.Control) bundle.get(LoginActivity.CONST_CONTROL);
				
				
				switch (control) {
				
					// Each alert is modal through setCancelable(false), so only OK closes it; its
					// listener adds nothing to the default dismissal.
					case NoHayInternet:
                        new AlertDialog.Builder(act)
                                .setTitle(getResources().getString(R.string.conexion))
                                .setMessage(getResources().getString(R.string.no_conexion_internet))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();


					break;

					case NoHayConexionServidor:


                        new AlertDialog.Builder(act)
                                .setTitle(getResources().getString(R.string.conexion))
                                .setMessage(getResources().getString(R.string.no_conexion_servidor))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();


					break;
                    case GoogleNoConecta:

                        new AlertDialog.Builder(act)
                                .setTitle(getResources().getString(R.string.conexion))
                                .setMessage(getResources().getString(R.string.login_google_no_conecta))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();


                        break;

				case FacebookNoConecta:

                    new AlertDialog.Builder(act)
                            .setTitle(getResources().getString(R.string.conexion))
                            .setMessage(getResources().getString(R.string.login_facebook_no_conecta))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();


                    break;

                    // LoginIncorrect lands here and shows no dialog.
                    default:
					break;
				}
				
				
				
			}

		
		
		return view;
	}


    @Override
    public void onStart() {
        super.onStart();



    }

    @Override
    public void onStop() {
        super.onStop();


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
	
	private void InicializarControles(View view, final LoginActivity activity) {


		// Owned by the activity rather than the fragment view; the back key can cancel it, and it
		// shows no progress value.
		loading = new ProgressDialog(activity);
		loading.setCancelable(true);
		loading.setIndeterminate(true);
        loading.setMessage(getResources().getString(R.string.validando));
		

		this.txtUser = (EditText) view.findViewById(R.id.logInEmail);
		this.txtPassword = (EditText) view.findViewById(R.id.logInPassword);
        // The password is aligned to the text end only when the settings_language string equals
        // "ar" in any letter case; other languages keep the default alignment.
        if (getResources().getString(R.string.settings_language).equalsIgnoreCase("ar"))
            this.txtPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

		this.txtRecordarPassword = (TextView) view.findViewById(R.id.txtRecordarContraseña);
		this.frameRecordarContraseña = (LinearLayout) view.findViewById(R.id.frameRecordarContraseña);

		this.btnLogin = (TextView) view.findViewById(R.id.Login);
		this.btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                String user = "";
                String password = "";

                // Spaces are removed and the cleaned text is written back, so the field shows
                // exactly what is sent; "a b c" becomes "abc". Only the space character goes, not
                // tabs or other whitespace, and an empty field leaves user as "".
                if ((txtUser.getText() != null) && !txtUser.getText().toString().equals(""))
                {
                    txtUser.setText(txtUser.getText().toString().replace(" ", ""));

                    user = txtUser.getText().toString();

                }



                // The password is sent as typed, spaces included; an empty field leaves it as "".
                if ((txtPassword.getText() != null) && !txtPassword.getText().toString().equals(""))
                {
                    password = txtPassword.getText().toString();
                }


                // Nothing is checked here, so an empty user or password is still passed on; the
                // third and fourth values go through unchanged.
                new ValidateMail(getActivity(), context, loading, false).execute(new String[]{user, password, Constants.LoginMail.toString(), "1"});

			}
		});
		
	// Both reset controls, the frame and its text, run the same method.
	this.frameRecordarContraseña.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				 
					
					RecordarContraseña();
			}
		});  
		
		
		this.txtRecordarPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


					RecordarContraseña();
			}
		});



		// Registration replaces this fragment in the host's container.
		this.FrameRegister = (FrameLayout) view.findViewById(R.id.FrameRegister);
		this.FrameRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

					activity.OpenCrearUsuario();
			}
		});


        FrameLayout frameLoginDemo = (FrameLayout) view.findViewById(R.id.FrameDemo);
        frameLoginDemo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Takes the same ValidateMail path as the login button but with a fixed demo
                // account; the typed fields are neither read nor changed.
                new ValidateMail(activity, context, loading, false).execute(new String[]{"demo@energy-app.example", "DEMO_PASSWORD", Constants.LoginMail.toString(), "1"});
            }
        });
	}


	


	/**
	 * Opens the password-reset page with ACTION_VIEW, in whichever app the system picks to handle
	 * the link.
	 */
	private void RecordarContraseña() {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://home.energy-portal.example/front/index.php/login/reset_password"));
		startActivity(intent);
	}




}
