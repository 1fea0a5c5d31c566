/*
 * Hosts the login flow in portrait and switches its one container between the Login and
 * CrearUsuario fragments. It keeps the shown fragment in fragmentActual so the back key can return
 * from registration to login.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

public class LoginActivity extends FragmentActivity {

	Context context;

	public final static String CONST_CONTROL = "control";

	
	 private LoginActivity act;

    private Fragment fragmentActual;
	

	/**
	 * Values travel to Login under CONST_CONTROL; Login shows an alert for every value except
	 * LoginIncorrect.
	 */
	public enum Control {
		NoHayInternet, NoHayConexionServidor, LoginIncorrect, GoogleNoConecta, FacebookNoConecta
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ((MirubeeApplication)getApplication()).sendTracker("Login");

		 setContentView(R.layout.activity_login);
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		 context = this.getApplicationContext(); 


		act = this;

        // Called on every creation, recreation included, so a new Login replaces any fragment the
        // system restored.
        OpenLogin();
	}

    public void OpenLogin(){

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentActual = Login.newInstance(context, act);
        fragmentManager.beginTransaction().replace(R.id.container, fragmentActual).commit();
    }

    public void OpenCrearUsuario(){

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentActual = CrearUsuario.newInstance(context);
        fragmentManager.beginTransaction().replace(R.id.container, fragmentActual).commit();

	}

    public void LoginDemo(){




    }
	
	
	


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if ((fragmentActual != null) && !(fragmentActual instanceof Login)){
                OpenLogin();
				return true;
			} else {
				// Only the first press finishes the activity; repeat events from a held key return
				// false without finishing.
				if (event.getRepeatCount() == 0) {
					finish();
					return true;
				} else {
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	
	
	
	
}
