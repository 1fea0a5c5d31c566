/*
 * Shows the screen for a failed configuration. "Try another time" calls LimpiarPilaPantalla on the
 * listener and then selects item 6. The 409 variant colours the retry button blue and replaces the
 * title, in red, and the body with the SSID-in-use text. The variant is chosen either by
 * changeFragmentToError409 or by the "_is409Error" argument.
 */
package com.valrolia.mirubee_b;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.mirubee.R;

public class Instalacion4NoRecibe extends MainFragment {
	private Button button_intentare_otro_momento;
	private Button btnVolver_configurar_wifi;
	private TextView errorDeviceConfTitle;
	private TextView errorDeviceConfBody;
	private boolean is409Error = false;

	
	// Factory method to create a new instance of this fragment
	public static Instalacion4NoRecibe newInstance(int position) {
		Instalacion4NoRecibe fragment = new Instalacion4NoRecibe();
		Bundle args = new Bundle();
		args.putInt("posicion_fragmento", position);
		fragment.setArguments(args);
	return fragment;	
	}
	
	/**
	 * Builds the plain instance first and adds the flag to that same arguments Bundle, so the flag
	 * survives recreation.
	 */
	public static Instalacion4NoRecibe newInstance(int position, boolean is409Error) {
		Instalacion4NoRecibe fragment = newInstance(position);
		fragment.getArguments().putBoolean("_is409Error", is409Error);
		return fragment;
	}

	/**
	 * Takes effect only if called before onCreateView. The field is not stored in the arguments,
	 * so it is lost when the fragment is recreated.
	 */
	public void changeFragmentToError409 () {
		is409Error = true;
	}

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {

		MirubeeApplication application = (MirubeeApplication) getActivity().getApplication();
		// Sent every time the view is built.
		application.sendTracker("Configuración KO");

	View viewFragmento  = mInflater.inflate(R.layout.fragment_instalacion4_no_recibe, container, false);

	button_intentare_otro_momento=(Button) viewFragmento.findViewById(R.id.button_intentare_otro_momento);
	
	btnVolver_configurar_wifi=(Button) viewFragmento.findViewById(R.id.button_volver_configurar_wifi);
	
	
	button_intentare_otro_momento.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				mListener.LimpiarPilaPantalla();
	        	mListener.onNavigationDrawerItemSelected(6,true);	        	
			}
	    });
	
	// Custom font for api 21 and 22
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		Typeface font = Typeface. createFromAsset( getActivity().getAssets(), "Eurosti.TTF" );
		button_intentare_otro_momento.setTypeface(font);
		btnVolver_configurar_wifi.setTypeface(font);
	}
	
	btnVolver_configurar_wifi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
			}
	    });

	errorDeviceConfTitle = (TextView) viewFragmento.findViewById(R.id.errorDeviceConfTitle);
	errorDeviceConfBody = (TextView) viewFragmento.findViewById(R.id.errorDeviceConfBody);

	// Bundle.getBoolean returns false when the key is absent, so the one-argument factory gets the
	// default text.
	if (is409Error || getArguments().getBoolean("_is409Error")) {
		btnVolver_configurar_wifi.setBackgroundResource(R.drawable.shape_fill_blue);
		errorDeviceConfTitle.setText(R.string.sid_used_warning_title);
		errorDeviceConfTitle.setTextColor(Color.RED);
		errorDeviceConfBody.setText(R.string.sid_used_warning_description);
	}
	
	return viewFragmento;
	}

	

}
