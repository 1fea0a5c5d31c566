/*
 * Hosts the main screens behind a navigation drawer and styles the support action bar with a
 * yellow background, a scaled logo and, from API 18, the drawer icon as up indicator. Through the
 * callback interfaces it implements, fragments swap the action bar's custom view, read its height
 * and manage pila_pantallas, a stack of FRAG_ screen ids kept through Utils. Scanner results come
 * back under request code 333 and are posted to the last attached fragment when it is an
 * Instalacion1. When action bar setup or the onResume check throws, the activity opens
 * SplashActivity and finishes.
 */
package com.valrolia.mirubee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.valrolia.mirubee_b.Instalacion1;

import io.fabric.sdk.android.Fabric;

import java.util.Stack;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import jim.h.common.android.zxinglib.integrator.IntentResult;

public class Main extends AppCompatActivity implements NavigationDrawerFragmentMenu.NavigationDrawerCallbacks, MainFragment.OnFragmentInteractionListener {

    public static boolean MostrarQuestionsSiHay = true;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragmentMenu mNavigationDrawerFragment;

    /**
     * Used to store the last screen title.
     */
    private CharSequence mTitle;

    /**
     * Set only by onAttachFragment and read when a scan result arrives; it holds a framework
     * Fragment, not a support one.
     */
    private Fragment fragmentActual;



    /**
     * Screen ids pushed on pila_pantallas. All values are distinct, so each identifies one screen;
     * LimpiarPilaPantalla seeds the stack with FRAG_REAL_TIME.
     */
    public static final int FRAG_ENERGY = 22;
    public static final int FRAG_REAL_TIME = 21;
    public static final int FRAG_MI_CASA1 = 16;
    public static final int FRAG_MI_CASA1_FROM_INSTALACION = 160;
    public static final int FRAG_MI_CASA2_FROM_INSTALACION = 170;
    public static final int FRAG_MI_CASA3_FROM_INSTALACION = 180;
    public static final int FRAG_MI_CASA2 = 17;
    public static final int FRAG_MI_CASA3 = 18;
    public static final int FRAG_MI_CASA4 = 19;
    public static final int FRAG_TEST_COBERTUTRA = 10;
    public static final int FRAG_TEST_COBERTUTRA_RESPUESTA = 100;
    public static final int FRAG_FEEDBACK = 5;
    public static final int FRAG_GENERAL = 6;
    public static final int FRAG_TRAINING = 7;
    public static final int FRAG_NOTIFICACIONES_HISTORICO = 8;
    public static final int FRAG_NOTIFICACIONES_CONFIGURACION = 81;
    public static final int FRAG_INSTALACION4Esperando = 14;
    public static final int FRAG_INSTALACION4Recibe = 141;
    public static final int FRAG_INSTALACION4NoRecibe = 140;
    public static final int FRAG_INSTALACION4NoRecibe409 = 409;
    public static final int FRAG_TARIFA = 23;

    public static final int FRAG_CONFIGURACION_AUTOMATICA = 600;
    public static final int FRAG_CONFIGURACION_AUTOMATICA_2 = 601;

    private static final String controlVariable = "control";

    /**
     * Created when the activity object is built, so it posts to the main thread's queue.
     */
    private Handler handler = new Handler();

    /**
     * Created empty in onCreate, replaced by LimpiarPilaPantalla, pushed through EmpilarPosicion
     * and popped through DesampilarPantalla, all via Utils.
     */
    private Stack<Integer> pila_pantallas;

    /**
     * The screen attached last is the one shown, so a scan result goes to it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        fragmentActual = fragment;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        // Request codes that do not fit in 16 bits are replaced by 333
        if ((requestCode != -1) && ((requestCode & 0xFFFF0000) != 0)) {


            super.startActivityForResult(intent, 333);

        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        // Only 333 is handled here; every other request code gets the default handling alone.
        if (requestCode == 333) {

            if(Build.VERSION.SDK_INT<19) {
                // The integrator's own REQUEST_CODE is passed instead of the received 333, so its
                // parser treats this as its result; a null result ends the handling.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
                if (scanResult == null) {
                    return;
                }

                final String contents = scanResult.getContents();

                // contents is null when no code was read, for example after a cancelled scan, and
                // then nothing is delivered.
                if (contents != null)
                    handler.post(new Runnable() {
                        public void run() {


                            try {

                                if (fragmentActual != null) {

                                    // Only an Instalacion1 receives the code; any other fragment
                                    // is skipped, and exceptions from the update are swallowed.
                                    if (fragmentActual instanceof Instalacion1) {

                                        ((Instalacion1) fragmentActual).ActualizarCodigoQR(contents);
                                    }

                                }

                            } catch (Exception e) {

                            }
                        }
                    });
            }else
            {
                // Same parsing and delivery as the branch for API levels below 19.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
                if (scanResult == null) {
                    return;
                }

                final String contents = scanResult.getContents();

                if (contents != null)
                    handler.post(new Runnable() {
                        public void run() {


                            try {

                                if (fragmentActual != null) {

                                    if (fragmentActual instanceof Instalacion1) {

                                        ((Instalacion1) fragmentActual).ActualizarCodigoQR(contents);
                                    }

                                }

                            } catch (Exception e) {

                            }
                        }
                    });
            }
        }
    }

    @Override
    public int DesampilarPantalla() {

        return Utils.DesampilarPantalla(pila_pantallas);
    }

    /**
     * Installs action_bar_energy as the custom view, reapplies the logo and returns its views in a
     * fixed order: index 0 the cost TextView, 1 the btn_grafica image, 2 the imageRayo image.
     */
    @SuppressLint("NewApi")
    private View[] AddCustomView_ActionBarEnergy()
    {
        View [] vistas = new View[3];

        ActionBar actionBar = getSupportActionBar();

        actionBar.setCustomView(R.layout.action_bar_energy);



        Bitmap logo = ((BitmapDrawable)getResources().getDrawable(R.drawable.logo_mirubee)).getBitmap();


        float logoWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());


        Resources res = getResources();

        // The logo is 170dp wide with height width / 384 * 84, keeping a 384:84 ratio; at density
        // 2.0 that is 340 px by round(74.375) = 74 px, and at 3.0 it is 510 by round(111.56) =
        // 112.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(logo,  Math.round(logoWidth), Math.round((logoWidth/384)*84), true);

        actionBar.setLogo(new BitmapDrawable(res, bitmapResized));
        // Below API 18 the default up indicator stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_drawer));





        TextView txtCosteValor = (TextView)findViewById(R.id.btn_coste_valor);




        ImageView imgEnergia = (ImageView) findViewById(R.id.btn_grafica);
        ImageView imgRayo = (ImageView) findViewById(R.id.imageRayo);

        vistas[0] = txtCosteValor;
        vistas[1] = imgEnergia;
        vistas[2] = imgRayo;

        return vistas;
    }

    /**
     * Installs action_bar_instalacion, hides its txtInstalacion text and returns the
     * AtBarImgRealTime image for the caller to set.
     */
    public ImageView AddCustomView_ActionBarInstalacion(int intIcon)
    {
        ImageView imageIcono = null;

        ActionBar actionBar = getSupportActionBar();

        actionBar.setCustomView(R.layout.action_bar_instalacion);



        Bitmap logo = ((BitmapDrawable)getResources().getDrawable(R.drawable.logo_mirubee)).getBitmap();


        float logoWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());


        Resources res = getResources();

        Bitmap bitmapResized = Bitmap.createScaledBitmap(logo, Math.round(logoWidth), Math.round((logoWidth / 384) * 84), true);

        actionBar.setLogo(new BitmapDrawable(res, bitmapResized));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_drawer));



        TextView txtInstalacion = (TextView)findViewById(R.id.txtInstalacion);

        txtInstalacion.setVisibility(View.GONE);


        imageIcono = (ImageView) findViewById(R.id.AtBarImgRealTime);

        return imageIcono;


        }


    /**
     * Installs action_bar_icon with the same logo and returns its txtIcon image for the caller to
     * set.
     */
    public ImageView AddCustomView_ActionBarIcon(int intIcon)
    {
        ImageView imageIcono = null;

        ActionBar actionBar = getSupportActionBar();

        actionBar.setCustomView(R.layout.action_bar_icon);



        Bitmap logo = ((BitmapDrawable)getResources().getDrawable(R.drawable.logo_mirubee)).getBitmap();


        float logoWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());


        Resources res = getResources();

        Bitmap bitmapResized = Bitmap.createScaledBitmap(logo,  Math.round(logoWidth), Math.round((logoWidth/384)*84), true);

        actionBar.setLogo(new BitmapDrawable(res, bitmapResized));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_drawer));

        ImageView imgTxt = (ImageView)findViewById(R.id.txtIcon);

        imageIcono = imgTxt;

        return imageIcono;
    }


    /**
     * Unlike the other variants, this sets the logo before the custom view. It returns null both
     * when MostrarIcono is false, after hiding the icon, and when anything throws, after sending
     * the user to SplashActivity; callers must handle null in either case.
     */
    public ImageView ClearCustomView_ActionBar(boolean MostrarIcono)
    {
        try {
            ImageView imageIcono = null;

            ActionBar actionBar = getSupportActionBar();


            Bitmap logo = ((BitmapDrawable) getResources().getDrawable(R.drawable.logo_mirubee)).getBitmap();


            float logoWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());


            Resources res = getResources();

            Bitmap bitmapResized = Bitmap.createScaledBitmap(logo, Math.round(logoWidth), Math.round((logoWidth / 384) * 84), true);

            actionBar.setLogo(new BitmapDrawable(res, bitmapResized));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_drawer));

            actionBar.setCustomView(R.layout.action_bar_icon);

            ImageView imgTxt = (ImageView) findViewById(R.id.txtIcon);

            if (MostrarIcono == false) {

                imgTxt.setVisibility(View.GONE);

            } else {
                imageIcono = imgTxt;
            }

            return imageIcono;
        } catch (Exception ex){

            Intent intent = new Intent(Main.this, SplashActivity.class);
            startActivity(intent);
            finish();

            return null;
        }
    }


    /**
     * The action bar is styled before setContentView, and the drawer is looked up after it,
     * because its fragment comes from activity_main.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        try {

            ActionBar actionBar = getSupportActionBar();

            // If any step of the action bar setup throws, SplashActivity opens; finish() only
            // marks the activity to close, so the rest of onCreate still runs.
            int color = Color.parseColor("#fec818");

            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            actionBar.setCustomView(R.layout.action_bar);


            Bitmap logo = ((BitmapDrawable) getResources().getDrawable(R.drawable.logo_mirubee)).getBitmap();


            float logoWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());


            Resources res = getResources();

            Bitmap bitmapResized = Bitmap.createScaledBitmap(logo, Math.round(logoWidth), Math.round((logoWidth / 384) * 84), true);

            actionBar.setLogo(new BitmapDrawable(res, bitmapResized));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_drawer));


            actionBar.setTitle("");
            // Shows the custom view and the logo, with the home area acting as up; the title was
            // cleared just above.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        }catch (Exception ex) {
            ex.printStackTrace();
            Intent intent = new Intent(Main.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

        Utils.setDefaultFont(this, "MONOSPACE", "Eurosti.TTF");




        // Stays empty until a fragment calls LimpiarPilaPantalla or EmpilarPosicion.
        pila_pantallas = new Stack<Integer>();




        mTitle = "";



        setContentView(R.layout.activity_main);

        // Found by id in activity_main, so this must follow setContentView; setUp links it to the
        // DrawerLayout.
        mNavigationDrawerFragment = (NavigationDrawerFragmentMenu)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_menu);


        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer_menu,
                (DrawerLayout) findViewById(R.id.drawer_layout));



    }

    @Override
    public void onResume() {
        super.onResume();


        try {
            // The return value is ignored; only a thrown exception matters, and it sends the user
            // to SplashActivity.
            Utils.IsConfiguracionCasaHecha();
        }catch (Exception ex) {
         ex.printStackTrace();

            Intent intent = new Intent(Main.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

    }

    public void onNavigationDrawerItemSelected(int position) {
        onNavigationDrawerItemSelected(position, false);
    }

    public void onNavigationDrawerItemSelected(int position, boolean DibujarPrimero) {
    }

    public void onSectionAttached(int number) {
        // The section number is not used; the title is always reset to empty.
        mTitle = "";
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if(actionBar!=null) {
            actionBar.setTitle("");
        }
    }






    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no further action; every other item gets the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();


    }

        @Override
    public int getHeightActionBar() {
        try {
            ActionBar actionBar = getSupportActionBar();
            // Any exception, such as a missing action bar, yields 60 instead of the measured
            // height.
            return actionBar.getHeight();
        }catch (Exception ex){
            return 60;

        }
    }

    @Override
    public void LimpiarPilaPantalla() {

        // A fresh stack with FRAG_REAL_TIME as its only entry, so the real-time screen sits at the
        // bottom.
        pila_pantallas = new Stack<Integer>();
        pila_pantallas.push(Main.FRAG_REAL_TIME);
    }

    @Override
    public void EmpilarPosicion(int position) {

        Utils.PushPila(pila_pantallas, position, false);

    }

    @Override
    public void ActualitzarTitulo(int PosActual) {
        // Ignores PosActual in effect: both calls leave the title empty.
        onSectionAttached(PosActual);
        restoreActionBar();
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.options_main, container, false);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // Casts the host to Main, so attaching this fragment to any other activity throws
            // ClassCastException; getArguments() must hold the section number from newInstance.
            super.onAttach(activity);
            ((Main) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

}
