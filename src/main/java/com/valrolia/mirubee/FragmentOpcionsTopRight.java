/*
 * Shows a full-screen options panel as a dialog, with navigation to groups, buildings and account
 * settings, a support page, and logout. onCreateView fills in the app version and the signed-in
 * user's email, then wires each row to a private handler. The navigation handlers ask the host
 * activity to switch sections and then dismiss the panel. Tapping the backdrop dismisses the
 * panel, while the bottom area swallows taps. Logout asks for confirmation first, then clears
 * stored credentials and restarts from the splash activity.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.User;

public class FragmentOpcionsTopRight extends DialogFragment {



	public static FragmentOpcionsTopRight newInstance() {
		FragmentOpcionsTopRight fragment = new FragmentOpcionsTopRight();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	public FragmentOpcionsTopRight() {

	}
	@Override
	public void onStart() {
		super.onStart();

		// The dialog window exists only once the dialog has been created, so the size is set here
		// rather than in onCreate; both dimensions fill the screen.
		Dialog dialog = getDialog();
		if (dialog != null) {
			int Amplada	= ViewGroup.LayoutParams.MATCH_PARENT;
			int Alçada	= ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(Amplada, Alçada);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set before the dialog is created, which is why it is set in onCreate.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel );
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(	R.layout.layout_opcions, container, false);
		
		LinearLayout configurar_grupos	= (LinearLayout) rootView.findViewById(R.id.configurar_grupos); 	
		TextView icona0 					= (TextView) rootView.findViewById(R.id.icona0); icona0.setText("\uf0f7");
		LinearLayout configurar_ubicaciones	= (LinearLayout) rootView.findViewById(R.id.configurar_ubicaciones);
		LinearLayout configurar_cuenta	= (LinearLayout) rootView.findViewById(R.id.configurar_cuenta); 	
		LinearLayout desconnectar 		= (LinearLayout) rootView.findViewById(R.id.desconnectar);
		LinearLayout nav_soporte		= (LinearLayout) rootView.findViewById(R.id.nav_soporte);
	 	

		// If the package lookup fails, the stack trace is printed and the version label keeps
		// whatever the layout holds.
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String version = pInfo.versionName;

			 version = getString( R.string.version) + " " + version;
			TextView txtVersio	= (TextView) rootView.findViewById(R.id.txtVersio);
			txtVersio.setText(version ); 
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		User user = SingletonMirubee.getInstance().userData();
		// The email label is set only when both the user and the address are present.
		if(user != null && user.getMail() != null) {
			TextView txt	= (TextView) rootView.findViewById(R.id.select); 
			txt.setText(user.getMail() );
		}
		

		configurar_grupos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openGrupos();
			}
		});
		
		configurar_ubicaciones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {openEdifici();}
		});
		
		
		desconnectar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String sTitle	= "";
				String sMessage	= String.format(getString(R.string.logoutConfirmation));
			 	// The confirmation uses an empty title; only the yes answer logs out, and no does
			 	// nothing.
			 	Utils.mostrarPregunta_Si_No(getActivity(), sTitle, sMessage, new Utils.mostrarPregunta_Si_No_Resposta() {
					@Override
					public void yes() {
						desconnectar();
					}
					@Override
					public void no(){}
				});
	 		}
		});
		
		configurar_cuenta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {configurarCuenta();}
		});
		
		nav_soporte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soporte();
			}
		});
		
		LinearLayout ln_bottom = (LinearLayout) rootView.findViewById(R.id.ln_bottom);
		// The empty listener makes this area clickable, so taps on it are consumed here instead of
		// reaching rootView and closing the panel.
		ln_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}});

		
		rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return rootView;
	}

	/**
	 * Assumes the host activity is New_Activity, so any other host makes the cast throw; the
	 * section is switched before the panel is dismissed.
	 */
	private void openGrupos() {
		((New_Activity) getActivity()).onNavigationDrawerItemSelected(New_Activity.GRUPOS);
 		dismiss();
	}

	private void openEdifici() {
		((New_Activity) getActivity()).onNavigationDrawerItemSelected(New_Activity.EDIFICIS);
 		dismiss();
	}
	
	private void configurarCuenta() {
		((New_Activity) getActivity()).onNavigationDrawerItemSelected(New_Activity.CONFIGURAR_CUENTA);
		dismiss();
	}

	/**
	 * Clears the stored credentials, finishes the current activity, resets the selected building
	 * to 0 and starts SplashActivity.
	 */
	private void desconnectar() {
 		Activity act = getActivity();
 		CredentialsCheck.deletePreferences(act);
 		act.finish();
 		SingletonMirubee.getInstance().setBuildingSelected(getActivity(), 0);
  		Intent i = new Intent(act, SplashActivity.class);
		 startActivity(i);
	}
	
	private void soporte() {
  		// The session token is appended to the support address, and the page opens in whichever
  		// app handles ACTION_VIEW for it.
  		String sURL = "https://home.example/support/" + SingletonMirubee.getInstance().tockenSession();
		 Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setData(Uri.parse(sURL));
	        startActivity(i);
	}
	
}
