/*
 * Shows the result of the Wi-Fi coverage test as a signal image and a verdict text. While the
 * fragment is resumed, a one-second timer steps through iCargado on the UI thread. The first tick
 * shows the progress dialog. The next dismisses it and starts CargaInicial, which animates the
 * image up to the measured level and then shows the text. From the fourth tick on, the image and
 * text follow the live signal every second. onPause cancels both timers, and onClick hands the
 * back button to mListener.
 */
package com.valrolia.mirubee;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class TestCoberturaRespuesta extends MainFragment implements Button.OnClickListener {
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static TestCoberturaRespuesta newInstance(int sectionNumber) {
        TestCoberturaRespuesta fragment = new TestCoberturaRespuesta();
        Bundle args = new Bundle();
        args.putInt("posicion_fragmento", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    Button btn_volver;
    TextView txtResultado,txtCobertura,txtExplicacion;

    //Barrita de carga
    ProgressDialog loading;

    ImageView img_señal_connexion;
    /**
     * Animation step used by CargaInicial; counts from 0 to one past the level.
     */
    private int iContador;
    Timer t, tAnimacion;
    /**
     * Step counter of the polling timer; reset only in onCreateView, so after a pause and resume
     * of the same view the polling goes straight to live updates.
     */
    int iCargado;

    public TestCoberturaRespuesta() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_test_cobertura_respuesta, container, false);
        img_señal_connexion = (ImageView) rootView.findViewById(R.id.cualidad_señal);
        txtResultado = (TextView) rootView.findViewById(R.id.txtResultado);
        txtCobertura = (TextView) rootView.findViewById(R.id.txtCobertura);
        txtExplicacion = (TextView) rootView.findViewById(R.id.txtExplicacion);
        btn_volver = (Button) rootView.findViewById(R.id.test_cobertura_bien_volver);
        //Cambiar tipo de letra en android lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "Eurosti.TTF");
            btn_volver.setTypeface(custom_font);
        }

        btn_volver.setOnClickListener(this);

        iCargado = 0;

        // Mientras se valida la señal wifi se muestra el progressDialog
        loading = new ProgressDialog(getActivity());
        // The dialog is only prepared here; the first timer tick in onResume shows it.
        loading.setCancelable(true);
        loading.setIndeterminate(true);
        loading.setMessage(getResources().getString(R.string.validando));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        t = new Timer();
        // Delay 0 and period 1000 ms, so the first tick runs at once; TimerTask runs on a
        // background thread, so each tick posts its work to the UI thread.
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (iCargado == 0) {
                            if (!loading.isShowing()) {
                                loading.show();
                            }
                            iCargado++;
                        } else if (iCargado == 1) {
                            if (loading != null) {
                                if (loading.isShowing()) {
                                    loading.dismiss();
                                }
                            }
                            CargaInicial(updateSeñal());
                            iCargado++;
                        } else if (iCargado > 2) {
                            if (loading != null) {
                                if (loading.isShowing()) {
                                    loading.dismiss();
                                }
                            }
                            int iNivelSeñal = updateSeñal();
                            updateSeñalImagen(iNivelSeñal);
                            updateSeñalTexto(iNivelSeñal);
                        } else {
                            iCargado++;
                        }
                    }
                });
            }
        }, 0, 1 * 1000L);
    }

    @Override
    public void onPause() {
        // Cancels the polling timer and the animation timer from CargaInicial. On resume the
        // polling shows the level's image and text again.
        t.cancel();
        if (tAnimacion != null) tAnimacion.cancel();
        super.onPause();
    }

    private void CargaInicial(int iValue) {
        // The frame interval shrinks as the level grows, so higher levels animate faster; Math.max
        // keeps a level of 0 or below from dividing by zero. Level 4 gives 250 ms: images 0 to 4
        // appear at 0 to 1000 ms. At 1250 ms iContador is 5, so the timer stops and the text for
        // level 4 appears.
        int iEspera = 1000 / Math.max(iValue, 1);
        iContador = 0;

        // This local timer hides the field t; onPause cancels it through tAnimacion.
        final Timer t = tAnimacion = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (iContador > iValue) {
                            t.cancel();
                            updateSeñalTexto(iValue);
                        } else {
                            updateSeñalImagen(iContador);
                        }
                        iContador++;
                    }
                });
            }
        }, 0, iEspera);
    }

    /**
     * Maps a level to a verdict: 1 or below, negatives included, is poor coverage, 2 is
     * borderline, and 3 and above is good; both text views become visible afterwards.
     */
    private void updateSeñalTexto(int iValue) {
        if (iValue <= 1) {
            txtCobertura.setText(getResources().getText(R.string.mala_cobertura));
            txtExplicacion.setText(getResources().getText(R.string.necesita_repetidor_wifi));
        } else if (iValue == 2) {
            txtCobertura.setText(getResources().getText(R.string.cobertura_muy_justa));
            txtExplicacion.setText(getResources().getText(R.string.quizas_necesita_repetidor_wifi));
        } else {
            txtCobertura.setText(getResources().getText(R.string.buena_cobertura));
            txtExplicacion.setText(getResources().getText(R.string.puedes_instalar_mirubox));
        }
        txtCobertura.setVisibility(View.VISIBLE);
        txtExplicacion.setVisibility(View.VISIBLE);
    }

    /**
     * Returns Connectivity.CalidadSeñalWifi for the current activity; its result feeds both the
     * image cases and the text thresholds.
     */
    private int updateSeñal() {
        int nSeñal = Connectivity.CalidadSeñalWifi(getActivity());
        return nSeñal;
    }

    /**
     * Levels 0 to 5 pick the matching icon; any other value shows the level 0 icon.
     */
    private void updateSeñalImagen(int iValue) {
        switch (iValue) {
            case 0:
                img_señal_connexion.setImageResource(R.drawable.icon_wifi_s0);
                break;
            case 1:
                img_señal_connexion.setImageResource(R.drawable.icon_wifi_s1);
                break;
            case 2:
                img_señal_connexion.setImageResource(R.drawable.icon_wifi_s2);
                break;
            case 3:
                img_señal_connexion.setImageResource(R.drawable.icon_wifi_s3);
                break;
            case 4:
                img_señal_connexion.setImageResource(R.drawable.icon_wifi_s4);
                break;
            case 5:
                img_señal_connexion.setImageResource(R.drawable.icon_wifi_s5);
                break;
            default:
                img_señal_connexion.setImageResource(R.drawable.icon_wifi_s0);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; its target comes from DesampilarPantalla and is passed
        // with false.
        int SelectItem = -1;
        boolean boApilar = true;

        switch (v.getId()) {
            case R.id.test_cobertura_bien_volver:
                SelectItem = mListener.DesampilarPantalla();
                boApilar = false;
                break;
        }
        if (mListener != null && SelectItem != -1) {
            // Para fragmentos que se muestran desde el padre
            mListener.onNavigationDrawerItemSelected(SelectItem,boApilar);
        }
    }

}
