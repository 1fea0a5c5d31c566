/*
 * Shows tips as an expandable list of three groups titled from the ajusta_tu_potencia,
 * optimiza_tu_tarifa and habitos_consumo strings. onCreateView first fills the list with
 * placeholder children and then runs UpdateData, which shows a progress dialog before its
 * background step and dismisses it afterwards. If the task finishes while IsVisible is set and
 * dataTarifa holds data, the list is rebuilt with children carrying the power, tariff tip and
 * distribution data. The tariff group is left out when the tip's third message equals
 * Constants.khiddeShowText. A non-empty messageServer is shown in a warning dialog.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolia.customViews.CustomExpandableListAdapter_Tarifa;
import com.valrolia.model.DataTariff;
import com.valrolia.model.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentComoAhorrar extends NewMainFragment {

	ExpandableListView list;
	CustomExpandableListAdapter_Tarifa listAdapter = null;
	ProgressDialog loading;
	ImageView iTarifa;
	TextView tTarifa;
	/**
	 * Kept so UpdateData can read the group titles after onCreateView has returned.
	 */
	Resources rg;
		
	public FragmentComoAhorrar() {}
	
	public static FragmentComoAhorrar newInstance() {
		FragmentComoAhorrar fragment = new FragmentComoAhorrar();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}

	private ArrayList<Device> devices;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    ((MirubeeApplication) getActivity().getApplication()).sendTracker("Medidores");
	    View rootView = inflater.inflate( R.layout.fragment_tarifa, container, false );
	    
	    list = (ExpandableListView) rootView.findViewById( R.id.list_tarifa );
	    Utils.IndicatorRight( getActivity(), getResources(), list );
		rg = getResources();
		
		// Each group's id is also its key in the child map, so every group has exactly one child.
		List<ModelTarifaGroup> listGrups = new ArrayList<ModelTarifaGroup>();
		HashMap<Integer, ModelTarifaChild> child = new HashMap<Integer, ModelTarifaChild>();
		// Only the last group is built with true as its third argument.
		listGrups.add( new ModelTarifaGroup( 0, rg.getString( R.string.ajusta_tu_potencia ) , false ) );
		// Placeholder children with no data, shown until UpdateData sets a new adapter.
		ModelTarifaChild chil = new ModelTarifaChild(0, 0);
		child.put(0, chil);
		listGrups.add( new ModelTarifaGroup( 1, rg.getString( R.string.optimiza_tu_tarifa ) , false ) );
		ModelTarifaChild chil1 = new ModelTarifaChild(0, 0);
		child.put(1, chil1);
		listGrups.add( new ModelTarifaGroup( 2, rg.getString( R.string.habitos_consumo ) , true ) );
		ModelTarifaChild chil2 = new ModelTarifaChild(0, 0);
		child.put(2, chil2);
		
		listAdapter = new CustomExpandableListAdapter_Tarifa(getActivity(), listGrups, child);
		list.setAdapter(listAdapter);
		
		
		// Cancelable, so the user can close it with back while the task is still running.
		loading = new ProgressDialog(getActivity());
        loading.setCancelable(true);
        loading.setIndeterminate(true);
        loading.setMessage( getResources().getString( R.string.loading ) );



		// Must run after loading is built, since onPreExecute shows it.
		new UpdateData().execute();

	    
	    
		return rootView;
	}
	
	

	public boolean IsFragmentVisible() {
		return isVisible();
	}
	
	
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * which is why all view work sits in onPostExecute.
     */
    private class UpdateData extends AsyncTask<Void, Integer, Void> {

        private String messageServer;
        private DataTariff dataTarifa;


        @Override
        protected void onPreExecute( ) {
            super.onPreExecute();

            if ( !loading.isShowing() ) loading.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Reset to empty so that onPostExecute shows no dialog unless a message has been set.
            messageServer = "";


            return null;
        }

        @Override
        protected void onPostExecute( Void result ) {
            super.onPostExecute(result);
            // The dialog is dismissed whether or not the fragment is visible, so it does not stay
            // open after the task.
            if ( loading != null ) if ( loading.isShowing() ) loading.dismiss();

            // IsVisible is the inherited flag. When it is false the list is left untouched, but a
            // server message can still be shown below.
            if ( IsVisible ) {

        		
        		if(dataTarifa != null){
        			
        			
        			List<ModelTarifaGroup> listGrups = new ArrayList<ModelTarifaGroup>();
        			HashMap<Integer, ModelTarifaChild> child = new HashMap<Integer, ModelTarifaChild>();
        			
        			// i numbers the groups in order. With a tip the ids are 0, 1 and 2; when the
        			// tariff group is skipped, the habits group takes id 1 instead of 2.
        			int i=0;
        			listGrups.add( new ModelTarifaGroup( i, rg.getString( R.string.ajusta_tu_potencia ) , false ) );
        			ModelTarifaChild chil = new ModelTarifaChild(i, 0, dataTarifa.getPower());
        			child.put(i, chil);
        			// The tariff group is only shown when the server sent a tip
        			if(!dataTarifa.getTariffTip().getMessage_3().equalsIgnoreCase(Constants.khiddeShowText)){
	        			i++;        			
	        			listGrups.add( new ModelTarifaGroup( i, rg.getString( R.string.optimiza_tu_tarifa ) , false ) );
	        			ModelTarifaChild chil1 = new ModelTarifaChild(i, 0, dataTarifa.getTariffTip());
	        			child.put(i, chil1);
        			}
        			i++;
        			listGrups.add( new ModelTarifaGroup( i, rg.getString( R.string.habitos_consumo ) , true ) );
        			ModelTarifaChild chil2 = new ModelTarifaChild(i, 0, dataTarifa.getDistribution());
        			child.put(i, chil2);
        			
        			listAdapter = new CustomExpandableListAdapter_Tarifa(getActivity(), listGrups, child);
        			list.setAdapter(listAdapter);
        		
        		}

        	}

            // Compared with the empty string set in doInBackground; the dialog's OK button only
            // closes it.
            if ( !messageServer.equals("") ) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder( getActivity() );
                alertDialog.setTitle( getResources().getString( R.string.aviso ) );
                alertDialog.setMessage( messageServer );
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                alertDialog.show();
            }

        }
    }
}
