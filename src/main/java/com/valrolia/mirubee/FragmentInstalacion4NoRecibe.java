/*
 * Shows the failure screen of the device installation flow, with an optional warning variant. The
 * factory stores one boolean in the arguments bundle, and onCreate reads it back. onCreateView
 * then uses it to restyle the retry button and replace the title and body texts. One button pops
 * the installation stack through the listener; the other dismisses the screen through MyDissmis.
 */
package com.valrolia.mirubee;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;

public class FragmentInstalacion4NoRecibe extends NewMainFragment_Instal {
	private Button btnVolver_configurar_wifi;
	private Button button_intentare_otro_momento;

	private boolean is409Error;
	private TextView errorDeviceConfTitle;
	private TextView errorDeviceConfBody;

	/**
	 * The flag is passed in the arguments bundle rather than a constructor, so it survives the
	 * system recreating the fragment. onCreate reads it back under the same "_is409Error" key.
	 */
	public static FragmentInstalacion4NoRecibe newInstance(boolean is409Error) {
		FragmentInstalacion4NoRecibe fragment = new FragmentInstalacion4NoRecibe();
		Bundle args = new Bundle();
		args.putBoolean("_is409Error", is409Error);
		fragment.setArguments(args);

		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the flag stays at its default of false, so the texts inflated from the
		// layout are kept.
		if (getArguments() != null) {
			this.is409Error=getArguments().getBoolean("_is409Error");
		}

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		((MirubeeApplication)getActivity().getApplication()).sendTracker("Selección instalación dispositivo");

		View layout = inflater.inflate(R.layout.fragment_instalacion4_no_recibe,
				container, false);

		button_intentare_otro_momento = (Button) layout.findViewById(R.id.button_intentare_otro_momento);
		btnVolver_configurar_wifi = (Button) layout.findViewById(R.id.button_volver_configurar_wifi);
		button_intentare_otro_momento
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.desempilarInstall();
					}
				});
		btnVolver_configurar_wifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()){
					MyDissmis();
				} else {
					MyDissmis();
				}
			}
		});
		errorDeviceConfTitle = (TextView)layout.findViewById(R.id.errorDeviceConfTitle);
		errorDeviceConfBody = (TextView)layout.findViewById(R.id.errorDeviceConfBody);
		// Only the warning variant changes any view. Otherwise the title, body and button
		// background stay as the layout defines them.
		if(is409Error){
			btnVolver_configurar_wifi.setBackgroundResource(R.drawable.shape_fill_blue);
			errorDeviceConfTitle.setText(R.string.sid_used_warning_title);
			errorDeviceConfTitle.setTextColor(Color.RED);
			errorDeviceConfBody.setText(R.string.sid_used_warning_description);
		}

		// Consume clicks so they don't reach views underneath
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		return layout;
	}

    /**
     * Reports the framework's own visibility state: the fragment must be added, not hidden and
     * attached to a window.
     */
    @Override
    public boolean IsFragmentVisible(){
        return this.isVisible();
    }
}
