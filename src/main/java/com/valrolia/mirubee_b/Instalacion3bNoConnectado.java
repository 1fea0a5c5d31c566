/*
 * Shows a static screen: Next hidden, the custom font on API 21–22, and a fixed message set in
 * code.
 */
package com.valrolia.mirubee_b;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.R;

public class Instalacion3bNoConnectado extends MainFragment {

	private Button btn_Siguiente;
	private Button btn_Atras;
	private TextView text_view_PT;
	// Factory method to create a new instance of this fragment
	public static Instalacion3bNoConnectado newInstance(int position) {
		Instalacion3bNoConnectado fragment = new Instalacion3bNoConnectado();
		Bundle args = new Bundle();
		args.putInt("posicion_fragmento", position);
		fragment.setArguments(args);
	return fragment;	
	}
	
	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
		
	View viewFragmento  = mInflater.inflate(R.layout.fragment_instalacion3b_no_connectado, container, false);
		
	btn_Siguiente= (Button) viewFragmento.findViewById(R.id.button_siguiente);
	// Hidden here, and nothing in this class shows it again.
	btn_Siguiente.setVisibility(View.GONE);
	
	
	btn_Atras= (Button) viewFragmento.findViewById(R.id.button_atras);
	
	// Custom font for api 21 and 22
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		Typeface font = Typeface. createFromAsset( getActivity().getAssets(), "Eurosti.TTF" );
		btn_Siguiente.setTypeface(font);
		btn_Atras.setTypeface(font);
	}
	
	
	text_view_PT= (TextView) viewFragmento.findViewById(R.id.text_view_PT);
	// Set in code, so it replaces whatever text the layout defines.
	text_view_PT.setText("wifi vell.");
	
	btn_Atras.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
	    });//ATRAS
	
	return viewFragmento;
	}
	
}
