/*
 * Shared base for the app's content screens. In onCreate each subclass reads its own screen
 * position from its arguments, plus an optional int array of positions to go back to. On attach it
 * casts the host activity to OnFragmentInteractionListener, keeps it in mListener and asks it at
 * once to set the title for that position; onDetach drops that reference. The static CargarSpinner
 * helper fills a spinner from a string-array resource and selects a start index clamped to the
 * array.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

public abstract class MainFragment extends Fragment {
	// the fragment initialization parameters
	protected static final String ARG_POS_FRAGMENT = "posicion_fragmento";
    /**
     * Screen position read from ARG_POS_FRAGMENT; Bundle.getInt yields 0 when the key is absent.
     */
    protected int iPosicionFragmento;
	protected static final String ARG_POS_VOLVER = "posicion_fragmento_volver";
    /**
     * Stays null unless the arguments carry ARG_POS_VOLVER.
     */
    protected int[] iPosicionFragmentoVolver;

	ImageView goRealTime;
	
	protected OnFragmentInteractionListener mListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			iPosicionFragmento = getArguments().getInt(ARG_POS_FRAGMENT);
            if (getArguments().containsKey(ARG_POS_VOLVER)) {
                iPosicionFragmentoVolver = getArguments().getIntArray(ARG_POS_VOLVER);
            }
        }
		
		// Cleared every time a screen built on this base is created, so the display can sleep
		// unless a later step sets the flag again.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Reads the arguments directly rather than iPosicionFragmento, because onAttach runs
        // before onCreate has filled that field.
        mListener.ActualitzarTitulo(getArguments().getInt(ARG_POS_FRAGMENT));
    }
	
	protected static void CargarSpinner(Activity activity, Spinner spinner, int iRecurso, Resources res, int llavor){
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, iRecurso, android.R.layout
                .simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.my_spinner_item);
		spinner.setAdapter(adapter);

		// Length comes from the same resource the adapter was built from, so the clamp matches the
		// spinner's item count; e.g. five items and llavor 7 select index 4.
		int iLength = res.getStringArray(iRecurso).length;

		// Si la posición se sale del array, seleccionar el último elemento
		if(llavor >= iLength){
			llavor = iLength-1;
		}
		spinner.setSelection(llavor);
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }
	
	/**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
	public interface OnFragmentInteractionListener {
        public void onNavigationDrawerItemSelected(int position, boolean goBack);
        
        public ImageView AddCustomView_ActionBarIcon(int iPosicion);
        public ImageView AddCustomView_ActionBarInstalacion(int iPosicion);
        public void ActualitzarTitulo(int iPosicion);
        public void LimpiarPilaPantalla();
        public void EmpilarPosicion(int iPosicion);
        public int DesampilarPantalla();
        public ImageView ClearCustomView_ActionBar(boolean isGroupNav);
        public int getHeightActionBar();
    }
}
