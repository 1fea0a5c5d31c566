/*
 * Fragment for choosing which device installation to start, shown by Instalacion for position
 * 1005. On creation it reports the screen to the application's tracker, inflates
 * fragment_instalacion0 and wires the manual text to open the online installation guide in a
 * browser.
 */
package com.valrolia.mirubee_b;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.mirubee.R;

/**
 * Pantalla de seleccion de instalacion del dispositivo, con acceso al manual de instalacion
 */
public class Instalacion0 extends MainFragment{

	private TextView txt_abrir_manual;
	private LinearLayout mirubeeLayout;
	private LinearLayout mirubeeLayout2;
	private LinearLayout mirubeeLayout2_tri;
	private LinearLayout wibeeeLayout;
	private LinearLayout wibeeeLayout_tri;
	private Instalacion0 me = null;
	
	/**
	 * Crea una nueva instancia de fragmento !!!
	 * @return A new instance of fragment Instalacion0.
	 */
	public static Instalacion0 newInstance(int sectionNumber) {
		// The position goes into the arguments under posicion_fragmento, which survive fragment
		// re-creation where plain fields would not.
		Instalacion0 fragment = new Instalacion0();
		Bundle args = new Bundle();
		args.putInt("posicion_fragmento", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	public Instalacion0() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MirubeeApplication) getActivity().getApplication()).sendTracker("Selección instalación dispositivo");
		me = this;
		final View vista = inflater.inflate(R.layout.fragment_instalacion0, container, false);

		txt_abrir_manual = (TextView) vista.findViewById(R.id.btnOpenManual);
		txt_abrir_manual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ACTION_VIEW with an https URI lets the system choose a browser; if no app
				// handles it, startActivity throws ActivityNotFoundException.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://devices.example/installation_guide/"));
				startActivity(browserIntent);
			}
		});

		return vista;
	}

	public void continueConfigurationMirubeeTri() {
	}
}
