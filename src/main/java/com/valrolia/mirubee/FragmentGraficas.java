/*
 * Shows the real-time screen: creating its view reports a "Real_time" tracking event through the
 * application object and inflates a fixed layout. newInstance attaches an empty arguments bundle
 * that nothing here reads.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentGraficas extends NewMainFragment {
	
    // FACTORIA (se tiene que llamar desde fuera del fragment para pasarle los argumentos)
	public static FragmentGraficas newInstance() {
	    FragmentGraficas f = new FragmentGraficas();
	
	    Bundle args = new Bundle();
	    f.setArguments(args);

	    return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MirubeeApplication application = (MirubeeApplication) getActivity().getApplication();
        application.sendTracker("Real_time");

		return inflater.inflate(R.layout.fragment_real_time, container, false);
	}
	
	public boolean IsFragmentVisible(){
		// True only while the fragment is added and its view is shown, as Fragment.isVisible
		// defines it.
		return (isVisible()==true);
	}
}
