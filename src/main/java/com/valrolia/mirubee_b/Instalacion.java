/*
 * Hosts the device-installation screens in one activity. onNavigationDrawerItemSelected maps a
 * numeric position to a MainFragment, swaps it into R.id.container, keeps it in fragmentActual and
 * pushes the position on pila_pantallas. The back key pops that stack to show earlier positions
 * and finishes the activity when the pop yields -1. The action bar helpers rebuild the scaled
 * logo, the custom layout and the step label. QR scans started from a fragment go through the
 * request-code remapping in startActivityForResult, and onActivityResult hands the decoded text to
 * the current Instalacion1 fragment via the handler.
 */
package com.valrolia.mirubee_b;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.NotificacionesHistorico;
import com.valrolia.mirubee.R;
import com.valrolia.mirubee.ReconfigurarWifi;
import com.valrolia.mirubee.Utils;

import java.util.Stack;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import jim.h.common.android.zxinglib.integrator.IntentResult;

/**
 * @class Instalacion
 * <h1> Clase Instalacion</h1>
 * Clase principal para la instalacion de los dispositivos Mirubee
 */
public class Instalacion extends AppCompatActivity implements MainFragment.OnFragmentInteractionListener{

    /**
     * Positions of previously shown screens, used for back navigation; it is null until onCreate
     * runs, and LimpiarPilaPantalla replaces it.
     */
    private Stack<Integer> pila_pantallas;
    /**
     * Fragment last placed in the container; onActivityResult checks it to decide whether a scan
     * result has a receiver.
     */
    private Fragment fragmentActual;
    /**
     * Created along with the activity object, so posted runnables run on that thread's looper,
     * which for an activity is the main thread.
     */
    private Handler handler=new Handler();
	
    @Override
    public void ActualitzarTitulo(int pos) {
    }	
    
    /**
     * Records a position without showing a fragment; unlike onNavigationDrawerItemSelected, which
     * forwards its caller's flag, this always passes false.
     */
    public void EmpilarPosicion(int position)
    {
    	Utils.PushPila(pila_pantallas, position, false);
    }
    
    public void LimpiarPilaPantalla() 
    {
    	// Drops all back history by swapping in a fresh empty stack rather than emptying the old
    	// one.
    	pila_pantallas=new Stack<Integer>();
    }
    
    @SuppressWarnings("deprecation")
	public ImageView ClearCustomView_ActionBar(boolean restorePilaPantallas)
    {
    	ActionBar actionbar = getSupportActionBar();
		actionbar.setCustomView(R.layout.action_bar);
	    	
		Bitmap originalBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.logo_mirubee)).getBitmap();
        float newWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());
        Resources res=getResources();
        // The height keeps the 384:84 proportion of the width: at density 2.0, 170 dp gives 340 px
        // wide and 340/384*84 = 74.375, rounded to 74 px high.
        Bitmap bitmapResized=Bitmap.createScaledBitmap(originalBitmap, Math.round(newWidth), Math.round(newWidth/384*84), true);
        actionbar.setLogo(new BitmapDrawable(res, bitmapResized));

		// The indicator is only replaced on API 18 (JELLY_BEAN_MR2) and later; older versions keep
		// whatever indicator is already set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			actionbar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_drawer));
    	
    	return null;
    }
    
    @SuppressWarnings("deprecation")
	public ImageView AddCustomView_ActionBarIcon(int icono_id)
    {
		ActionBar actionbar = getSupportActionBar();

    	Bitmap originalBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.logo_mirubee)).getBitmap();
        float newWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());
    	Resources res=getResources();
    	Bitmap bitmapResized=Bitmap.createScaledBitmap(originalBitmap, Math.round(newWidth), Math.round(newWidth/384*84), true);
    	actionbar.setLogo(new BitmapDrawable(res, bitmapResized));
    	actionbar.setCustomView(R.layout.action_bar);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			actionbar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_drawer));
    	
    	return null;
    }
    
    public int getHeightActionBar()
    {
    	// Returns 60 when reading the bar throws, for example a NullPointerException when
    	// getSupportActionBar returns null; otherwise it returns the bar's current height in
    	// pixels.
    	int res=60;
    	try{
	    	ActionBar actionbar = getSupportActionBar();
	    	res=actionbar.getHeight();
    	}catch(Exception ex){}
    	return res;
    }
    
    @SuppressWarnings("deprecation")
	public ImageView AddCustomView_ActionBarInstalacion(int fragmento_pos)
    {
		
		ActionBar actionbar = getSupportActionBar();
    	
    	Bitmap originalBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.logo_mirubee)).getBitmap();
        float newWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());
    	Resources res=getResources();
    	Bitmap bitmapResized=Bitmap.createScaledBitmap(originalBitmap, Math.round(newWidth), Math.round(newWidth/384*84), true);
    	actionbar.setLogo(new BitmapDrawable(res, bitmapResized));
    	actionbar.setCustomView(R.layout.action_bar_instalacion);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			actionbar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_drawer));

    	TextView etiqueta=(TextView) findViewById(R.id.txtInstalacion);
    	// The label is shown with the text chosen below.
    	etiqueta.setVisibility(View.VISIBLE);
    	// Positions 1 to 3 use the three-step _corto strings when the singleton's device type
    	// configuration passes isWiBeeeDevice, and the four-step strings otherwise. Position 4 is
    	// blank for that type, and 0 is blank. Any other value leaves the label's previous text.
    	switch (fragmento_pos) {

			case 0:
				etiqueta.setText("");
				break;
    		case 1:
        		if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice())
        			etiqueta.setText(getString(R.string.instalacion1de3_corto));
        		else
        			etiqueta.setText(getString(R.string.instalacion1de4));
	    		break;
    		case 2:
        		if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice())
        			etiqueta.setText(getString(R.string.instalacion2de3_corto));
        		else
        			etiqueta.setText(getString(R.string.instalacion2de4));
	    		break;
    		case 3:
        		if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice())
        			etiqueta.setText(getString(R.string.instalacion3de3_corto));
        		else
        			etiqueta.setText(getString(R.string.instalacion3de4));
	    		break;
    		case 4:
    			if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice())
        			etiqueta.setText("");
        		else
        			etiqueta.setText(getString(R.string.instalacion4de4));
    			break;
    	}
    	
    	ImageView imgReal_Time=(ImageView) findViewById(R.id.AtBarImgRealTime);
    	// The real-time icon is hidden for every position.
    	imgReal_Time.setVisibility(View.GONE);
    	return null;
    	
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; other items get the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Returns no view, so this fragment has no UI.
            return null;
        }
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A missing bar or drawable only prints a stack trace, so the font, the screen stack and
        // the content view below are still set.
        try{
            ActionBar actionbar = getSupportActionBar();
            actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#fec818")));

            Bitmap originalBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.logo_mirubee)).getBitmap();
            float newWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());
            Resources res=getResources();
            Bitmap bitmapResized=Bitmap.createScaledBitmap(originalBitmap, Math.round(newWidth), Math.round(newWidth/384*84), true);
            actionbar.setLogo(new BitmapDrawable(res, bitmapResized));

            actionbar.setCustomView(R.layout.action_bar);
            actionbar.setTitle("");

            // DISPLAY_SHOW_CUSTOM is what lets the action_bar layout set above appear alongside
            // the logo and up arrow.
            actionbar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                actionbar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_drawer));


        }catch(Exception ex)
        {
            ex.printStackTrace();
        }


         Utils.setDefaultFont(this, "MONOSPACE", "Eurosti.TTF");

        // Must exist before any navigation or back press, because both push and pop on it.
        pila_pantallas=new Stack<Integer>();
        setContentView(R.layout.activity_instalacion);
        
    }

  

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returns true without adding items, so the menu has no entries.
    	return true;
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // A valid popped position is shown again with add_pila false. A pop of -1 finishes the
	        // activity on the first key event, and repeats from a held key are left unhandled.
	        int pos = DesampilarPantalla();
	        if (pos != -1)
	        {
	        	onNavigationDrawerItemSelected(pos, false);
	        	return true;
	        }
	        else if (event.getRepeatCount() == 0)
	        {
	        	finish();
	        	return true;
	        }
	        else
	        	return false;
    	}
    	
        return super.onKeyDown(keyCode, event);
    }
	
    @Override
    public void onNavigationDrawerItemSelected(int position, boolean add_pila) {

        FragmentManager fragmentManager = getFragmentManager();
        MainFragment fragment_nuevo = null;
        // For 409, the not-received screen is built as position 140 with an extra true flag, but
        // 409 is what gets pushed. Only 1005 and 1008 reset the action bar label to its blank
        // position-0 state. Any other position, including -1, shows FragEnergy with 6.
        switch (position) {

            case 8://Lista/historico de notificaciones
                fragment_nuevo = NotificacionesHistorico.newInstance(position);
                break;
            case 14:
                fragment_nuevo=Instalacion4Esperando.newInstance(position);
                break;
            case 140:
                fragment_nuevo=Instalacion4NoRecibe.newInstance(position);
                break;
            case 141:
                fragment_nuevo= Instalacion4Recibe.newInstance(position);
                break;
            case 409:
                fragment_nuevo=Instalacion4NoRecibe.newInstance(140, true);
                break;

            case 1005://Instalacion0 (selector de Mirubee)
                AddCustomView_ActionBarInstalacion(0);
                fragment_nuevo=Instalacion0.newInstance(position);
                break;
            case 1008://cambiar wifi reconfigurar
                AddCustomView_ActionBarInstalacion(0);
                fragment_nuevo=ReconfigurarWifi.newInstance(position);
                break;
            default:
                fragment_nuevo=FragEnergy.newInstance(6);
                break;
        }


        // The requested position is pushed, not the position of the fragment actually created. The
        // fragment replaces the one shown in the container and is kept in fragmentActual.
        Utils.PushPila(pila_pantallas, position, add_pila);
        fragmentManager.beginTransaction().replace(R.id.container, fragment_nuevo).commit();
        fragmentActual=fragment_nuevo;
    }
    
	// Request codes that use more than the lower 16 bits are replaced by 333
	@Override
	public void startActivityForResult(Intent intent, int requestCode) 
	{
	    // For example, 0x10005 masks to 0x10000 and is sent as 333, while 5 and -1 pass unchanged.
	    // Any negative code other than -1 has high bits set, so it also becomes 333.
	    if (requestCode != -1 && (requestCode&0xffff0000) != 0) 
	        super.startActivityForResult(intent, 333);
	    else 
	        super.startActivityForResult(intent, requestCode);     
	}
	
    @SuppressWarnings("deprecation")
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
    	super.onActivityResult(requestCode, resultCode, intentResult);
    	if(requestCode == 333){
	    // Only code 333 is treated as a scan. The integrator is given its own REQUEST_CODE, so it
	    // parses the intent whatever code was first requested.
	    IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, intentResult);
	    if (scanResult == null) {
	      return;
	    }
	    final String resultContents = scanResult.getContents();
	    if (resultContents != null)
	    {
	    	// Runs after onActivityResult returns. If the current fragment is not an Instalacion1
	    	// at that point, the text is dropped, and any exception from the update is ignored.
	    	handler.post(new Runnable() {
                public void run() {
                    try {
                        if (fragmentActual!=null && fragmentActual instanceof Instalacion1)
                            ((Instalacion1) fragmentActual).ActualizarCodigoQR(resultContents);
                    }catch(Exception ex) {}
                }
            });
    	}
    }
    }

    public int  DesampilarPantalla() 
    {
    	// A return of -1 is what onKeyDown treats as having nothing left to go back to.
    	return Utils.DesampilarPantalla(pila_pantallas);
    }

}
