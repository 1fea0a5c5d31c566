/*
 * Shows the account's mail, lets the user choose a country and save it, and opens the password
 * reset page in a browser. onCreateView reads the current user from SingletonMirubee and fills the
 * country spinner through Utils.CargarSpinnerCountry. guardar_cambio collects the language,
 * country and time zone and sends them with UserController.modifyUser on a worker thread. On
 * success the activity switches to the REAL_TIME section, and on failure error shows the server's
 * response. Both paths close the loading indicator on the UI thread.
 */
package com.valrolia.mirubee;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.UserController;
import com.valrolia.model.User;

import java.util.TimeZone;

public class FragmentConfigurarCuenta extends NewMainFragment {

	private Spinner	spinner_pais;

	public FragmentConfigurarCuenta() {}

	public static FragmentConfigurarCuenta newInstance() {
		FragmentConfigurarCuenta fragment = new FragmentConfigurarCuenta();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		((MirubeeApplication) getActivity().getApplication()).sendTracker("Configurar Cuenta");

		View rootView = inflater.inflate(R.layout.fragment_configurar_cuenta, container, false );
		RelativeLayout container_principal = (RelativeLayout) rootView.findViewById( R.id.container_principal );

		iContainerPrincipalID = Utils.getNextIdVista();
		container_principal.setId( iContainerPrincipalID );

		User user = SingletonMirubee.getInstance().userData();

		TextView mail = (TextView)rootView.findViewById( R.id.logInEmail );
		mail.setText( user.getMail() );

		TextView guardar = (TextView)rootView.findViewById( R.id.guardar_cambios );
		guardar.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) { guardar_cambio(); }
		});

		TextView canviarPassword	= (TextView) rootView.findViewById( R.id.canviar_password);
		// The text is trimmed before the underline span is set across its full length, so only the
		// visible characters are underlined.
		SpannableString spanString	= new SpannableString( canviarPassword.getText().toString().trim() );
		spanString.setSpan( new UnderlineSpan(), 0, spanString.length(), 0);
		canviarPassword.setText(spanString);

		canviarPassword.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the reset page to whatever app handles a view intent, outside this app.
				Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://home.meterportal.example/portal_front/index.php/login/reset_password" ) );
				startActivity( browserIntent );
			}
		});

		spinner_pais = (Spinner) rootView.findViewById( R.id.spinner_pais);
		Utils.CargarSpinnerCountry(getActivity(), spinner_pais, R.layout.my_spinner_header, true );

		return rootView;
	}

	private void guardar_cambio() {
	 	// The language comes from a resource string, so it follows the locale the app's resources
	 	// resolve to, not anything on this screen.
	 	final String sLanguage	= getResources().getString( R.string.settings_language );
		// The spinner's selected item id is used as an index into the singleton's country list.
		// Their order must match. The "" prefix turns the code into a String.
		final String sCountry 	= "" + SingletonMirubee.getInstance().getCountryList().get( (int) spinner_pais.getSelectedItemId() )
																						 .getCodeCountry();
		// The device's default time zone id, such as Europe/Madrid.
		final String sZone		= TimeZone.getDefault().getID();

		Utils.Escriure("PAIS escollit: " + sCountry);
		openLoading();
		// The network call runs off the UI thread, and both callbacks must switch back to it
		// before touching views.
		new Thread( new Runnable() {
			@Override
			public void run() {
				UserController.modifyUser(sLanguage, sCountry, sZone, new UserController.IResposta_modifyUser() {
					@Override
					public void onSuccess() {
						// Nothing is shown once the screen has left its activity.
						if (getActivity() == null) return;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Closes the indicator before switching sections, since the
								// navigation replaces this screen.
								closeLoading();
								((New_Activity) getActivity()).onNavigationDrawerItemSelected(New_Activity.REAL_TIME);
							}
						});
					}

					@Override
					public void onFailure(ResponseServices response) {
						error( response );
					}
				} );
			}
		}).start();
	}

	/**
	 * Has the same null check as onSuccess, because the callback can arrive after the fragment has
	 * left its activity.
	 */
	private void error(final ResponseServices response) {
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				closeLoading();
				Utils.mostrarOneButton_Error(getActivity(), response);
			}
		});
	}
}
