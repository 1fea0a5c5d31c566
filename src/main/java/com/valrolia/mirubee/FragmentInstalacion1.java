/*
 * Shows the screen where a device code is entered and confirmed before the installation goes on.
 * The public ActualizarCodigoQR method plays a short tone and puts a code into txtResultQR. The
 * Siguiente button reads that text back, shows a toast if it is empty, and otherwise makes sure
 * the singleton holds a temporary User before starting AssyncSaveFeed with the code. The
 * reconfigurarWifiState flag travels in the fragment arguments and is copied into the inherited
 * field in onCreate.
 */
package com.valrolia.mirubee;

import android.content.Intent;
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
import com.valrolia.model.User;

public class FragmentInstalacion1 extends NewMainFragment_Instal{

    //android view components

    private TextView btn_scaner_codigo;
    private TextView btn_Siguiente;
    private TextView txtResultQR;
    private ImageView imgEscanear;

    //others
    public static String QR_EXTRA_RESULT="QRResult";
    public static String QR_EXTRA_TYPE="QRType";
    private Handler handler = new Handler();
    static int QRREADER_INTENTCODE=789;
    static String QR_EXTRA_CHECKOUT="QRCheckout";

    /**
     * The key written here must match the one onCreate reads, or the flag falls back to false.
     */
    public static FragmentInstalacion1 newInstance(boolean reconfigurarWifiState) {
        FragmentInstalacion1 fragment = new FragmentInstalacion1();
        Bundle args = new Bundle();
        args.putBoolean("reconfigurarWifiState", reconfigurarWifiState);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without arguments the inherited reconfigurarWifiState field keeps its current value.
        if (getArguments() != null) {
            reconfigurarWifiState = getArguments().getBoolean("reconfigurarWifiState");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Configuración Mirubox V1");
        View rootView = inflater.inflate(R.layout.fragment_instalacion1, container, false);

        txtResultQR = (TextView) rootView.findViewById(R.id.txtResultQR);

        //id unic del container
        RelativeLayout container_principal = (RelativeLayout) rootView.findViewById(R.id.container_principal);
        // The container gets the id returned by Utils.getNextIdVista instead of its layout id, and
        // the inherited iContainerPrincipalID records it.
        iContainerPrincipalID = Utils.getNextIdVista();
        container_principal.setId(iContainerPrincipalID);

        //las imagenes del escanear se ponen invisibles.
        imgEscanear =  (ImageView) rootView.findViewById(R.id.imagen_escanear);
        // The scan image and button are hidden and given empty listeners, so neither can start a
        // scan from this screen.
        imgEscanear.setVisibility(View.INVISIBLE);
        imgEscanear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btn_scaner_codigo =  (TextView) rootView.findViewById(R.id.scanear_codigo);
        btn_scaner_codigo.setVisibility(View.INVISIBLE);
        btn_scaner_codigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        btn_Siguiente =  (TextView) rootView.findViewById(R.id.siguiente);
        btn_Siguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.Escriure("frag1. click");
                String res = txtResultQR.getText().toString();





                // Only an exactly empty string is rejected; text made only of spaces passes this
                // check and is sent on.
                if(res.equals("")){
                    Toast.makeText(getActivity(), getResources().getString(R.string.escanea_codigo_mirubox_corto),Toast.LENGTH_SHORT).show();
                }else {
                    // The temporary User is created only when none exists yet, so one kept from an
                    // earlier step is reused.
                    if(SingletonMirubee.getInstance().userTemporal() == null)
                        SingletonMirubee.getInstance().userTemporal(new User());

                    saveFeed(res);


                }



            }


        });

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }
        });

        return rootView;
    }


    @Override
    public boolean IsFragmentVisible() {
        return isVisible();
    }

    public void ActualizarCodigoQR(String res){

        //ponemos un pitido para indicar que ya se ha cargado un valor.
        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 75);
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);


        txtResultQR.setText(res);

    }


    /**
     * An empty override, so activity results delivered to this fragment are not acted on here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * The entered code is passed as the feed id, with true as the second constructor argument.
     */
    private void saveFeed(String feedId) {
        AssyncSaveFeed aSyncFeed = new AssyncSaveFeed(feedId, true);
        aSyncFeed.execute();
    }
}
