/*
 * Shows the success screen of the device installation flow and decides where the user goes next.
 * The deciding condition is that the singleton's device type configuration exists and has
 * phase_order set. In that case, the main button opens a web page that checks the installation of
 * the current building and meter. A title view also offers to skip that check after a confirmation
 * dialog. Otherwise the button goes straight to the real-time section of New_Activity and the
 * title is hidden. The condition is read from the singleton again each time it is tested.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;

public class FragmentInstalacion4Recibe extends NewMainFragment_Instal {
	private Button button_completar_formulario_registro;

	public static FragmentInstalacion4Recibe newInstance() {
		FragmentInstalacion4Recibe fragment = new FragmentInstalacion4Recibe();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		((MirubeeApplication)getActivity().getApplication()).sendTracker("Selección instalación dispositivo");

		View layout = inflater.inflate(R.layout.fragment_instalacion4_recibe,
				container, false);

		button_completar_formulario_registro = (Button) layout.findViewById(R.id.button_completar_formulario_registro);
		button_completar_formulario_registro
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
                        // The configuration is read again at click time, so it can differ from
                        // what set the button label in onCreateView. The null check sends a
                        // missing configuration down the real-time path.
                        if(SingletonMirubee.getInstance().getDeviceTypeConfiguration() != null &&
                                SingletonMirubee.getInstance().getDeviceTypeConfiguration().phase_order) {
                            openWebView_ComprovacioTrifasica(SingletonMirubee.getInstance().currentDeviceSelected.building_id+"",
                                    SingletonMirubee.getInstance().currentDeviceSelected.meter_id+"");
                        }
                        else{
                            ((New_Activity)getActivity()).onNavigationDrawerItemSelected(New_Activity.REAL_TIME);
                        }
					}
				});
		// Consume clicks so they don't reach views underneath
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

        // The same condition as in the click handler applies here. With phase_order, the button is
        // relabelled for the three-phase check and the title becomes a link for skipping it.
        TextView Comprovacio_configuracion_trifasica_titulo = (TextView) layout.findViewById(R.id.comprovacion_configuracion_trifasica_titulo);
        if(SingletonMirubee.getInstance().getDeviceTypeConfiguration() != null &&
                SingletonMirubee.getInstance().getDeviceTypeConfiguration().phase_order) {
            button_completar_formulario_registro.setText(getString(R.string.comprobacionTrifasica));
            Comprovacio_configuracion_trifasica_titulo.setVisibility(View.VISIBLE);
            Comprovacio_configuracion_trifasica_titulo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = null;

                    // The dialog cannot be dismissed by touching outside it. Only OK moves on to
                    // real time; Cancel just closes the dialog.
                    alertDialog = new AlertDialog.Builder(FragmentInstalacion4Recibe.this.getActivity());
                    alertDialog.setMessage(FragmentInstalacion4Recibe.this.getString(R.string.skipCheckInstallationWarning));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((New_Activity) getActivity()).onNavigationDrawerItemSelected(New_Activity.REAL_TIME);
                        }
                    });
                    alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = alertDialog.show();
                    // The message view is looked up after show() because the dialog's content
                    // views are created only when it is shown. It is then centred and given a font
                    // loaded from the assets folder.
                    TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                    messageText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
                    dialog.show();

                }
            });


        }else{
            // INVISIBLE rather than GONE keeps the title's space in the layout, so the other views
            // do not shift.
            Comprovacio_configuracion_trifasica_titulo.setVisibility(View.INVISIBLE);
        }
		return layout;
	}

    @Override
    public boolean IsFragmentVisible(){
        return this.isVisible();
    }
    /**
     * Builds the login redirect URL and pushes a web view fragment, titled with the meter string,
     * through the listener. If no listener is attached, nothing is shown.
     */
    private void openWebView_ComprovacioTrifasica(String building_id, String meter_id) {
        // The session token goes in the path and the target page goes in page_redirect. For
        // building 12 and meter 34 the query is
        // "?page_redirect=/buildings/12/meters/34/check_installation&params=no_header".
        String page_redirect = "https://app.meterportal.example/portal_front/index.php/login/redirect" +
                "/authorization_token/" + SingletonMirubee.getInstance().tockenSession();
        page_redirect +="?page_redirect=/buildings/" + building_id;
        page_redirect += "/meters/" + meter_id;
        page_redirect += "/check_installation&params=no_header";
        // Log without the session token
        Utils.Escriure("openWebView_ComprovacioTrifasica page: /buildings/" + building_id + "/meters/" + meter_id);
        Fragment_Web_View nf = Fragment_Web_View.newInstance(page_redirect, getString(R.string.meterTitle));
		if(mListener!=null)
			mListener.afegirFragment(nf);
    }
}
