/*
 * Installation step that captures a device QR code. Both the image and the scan text start the QR
 * scanner with the capture layout. When Instalacion is the host, the result returns through its
 * onActivityResult to ActualizarCodigoQR, which beeps and writes the text into txtResultQR. That
 * label is the only place the code is kept: Next reads it, requires it to be non-empty, makes sure
 * a temporary User exists in the singleton and passes the code to saveFeed. Back pops the
 * activity's screen stack and navigates to that position.
 */
package com.valrolia.mirubee_b;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.mirubee.R;
import com.valrolia.model.User;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;

/**
 * Paso de instalacion en el que se lee el codigo QR del dispositivo
 */
public class Instalacion1 extends MainFragment {

	private TextView txtResultQR;
	private RelativeLayout btn_Siguiente, btn_Atras;
	private TextView btn_scaner_codigo;
	private ImageView imgEscanear;
	private Handler handler=new Handler();

	/**
	 * Crea una nueva instancia de fragmento !!!
	 * @return A new instance of fragment Instalacion1.
	 */
	public static Instalacion1 newInstance(int sectionNumber) {
		Instalacion1 fragment = new Instalacion1();
		Bundle args = new Bundle();
		args.putInt("posicion_fragmento", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public Instalacion1() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		((MirubeeApplication) getActivity().getApplication()).sendTracker("Configuración Mirubox V1");
		
		View vista = inflater.inflate(R.layout.fragment_instalacion1, container, false);
		txtResultQR = (TextView) vista.findViewById(R.id.txtResultQR);


		imgEscanear = (ImageView) vista.findViewById(R.id.imagen_escanear);
		imgEscanear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Failures to start the scanner are swallowed, so a tap that cannot open it does
				// nothing.
				try {
					((MirubeeApplication) getActivity().getApplication()).sendTracker("Lectura QR");
					IntentIntegrator.initiateScan(getActivity(), R.layout.capture, R.id.viewfinder_view, R.id.preview_view, true);
				}catch(Exception ex) {}
			}
		});
		btn_scaner_codigo = (TextView) vista.findViewById(R.id.scanear_codigo);
		btn_scaner_codigo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vista) {
				try{
					IntentIntegrator.initiateScan(getActivity(), R.layout.capture, R.id.viewfinder_view, R.id.preview_view, true);
				}catch(Exception ex){}

			}

		});


		btn_Siguiente = (RelativeLayout) vista.findViewById(R.id.button_siguiente);
		btn_Atras = (RelativeLayout) vista.findViewById(R.id.button_atras);
		
		btn_Siguiente.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String code = txtResultQR.getText().toString();

				// An empty label means no scan has arrived, so a toast asks for one and nothing is
				// saved.
				if (code.equals(""))
					Toast.makeText(getActivity(), getResources().getString(R.string.escanea_codigo_mirubox_corto), Toast.LENGTH_SHORT).show();
				else {
					User usuario = SingletonMirubee.getInstance().userTemporal();

					// A temporary user is created only when none exists, so repeated taps keep the
					// existing one.
					if (usuario == null)
						SingletonMirubee.getInstance().userTemporal(new User());

					saveFeed(code);

				}
			}
			
		});

		btn_Atras.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The popped position is passed with add_pila true; under Instalacion, a pop of -1
				// selects its default screen.
				int pos=mListener.DesampilarPantalla();
				mListener.onNavigationDrawerItemSelected(pos, true);
			}
		});
		
		return vista;
		
	}


	private void saveFeed(String AES_key) {
	}

	public void ActualizarCodigoQR(String QRCode)
	{
		// A tone at volume 75 of 100 on the alarm stream, played for 200 ms each time a code
		// arrives.
		ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 75);
		tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
		
		txtResultQR.setText(QRCode);
	}

}
