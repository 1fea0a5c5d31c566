/*
 * Lets the user pick an appliance type for one building, optionally name it, and send it to the
 * server as a new appliance. newInstance stores the building id in the arguments, and onCreate
 * reads it back. onCreateView builds the grid and buttons, then calls load, which fetches the
 * residential appliance types on a worker thread, sorts them and hands them to checkServerAccess
 * to bind the grid adapter on the UI thread. save reads the adapter's selection and the name field
 * and posts the appliance on another thread. On success it asks the IEditionAppliance listener to
 * refresh before closing.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.controller.BuildingController;
import com.valrolia.model.Appliance;
import com.valrolia.model.ApplianceGroup;
import com.valrolia.model.ApplianceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FragmentChooseAppliance extends NewMainFragment {

	/**
	 * Read from the arguments in onCreate and stays null if the fragment was made without them; it
	 * is passed as is to newAppliancesForBuilding.
	 */
	private String		idBuilding;
	private GridView	gridView;
	private TextView	nom;

	/**
	 * Filled and sorted on the worker thread in onSuccess_BC, then read on the UI thread by
	 * checkServerAccess; each load replaces it with a new list.
	 */
	private ArrayList<ApplianceType>	appliancesAllType;
	/**
	 * Stays null until checkServerAccess runs, and save relies on that to tell that no types are
	 * shown yet.
	 */
	private Adapter_ApplianceType		adapter;

	public void setCustomEvent_IEditionAppliance(IEditionAppliance toSet) {
		IListener = toSet;
	}
	/**
	 * Optional; save checks it for null, so leaving it unset only skips the refresh of the calling
	 * screen.
	 */
	private IEditionAppliance IListener;

	/**
	 * The id travels in the arguments Bundle rather than a field, so it is still there when
	 * onCreate reads it after the system recreates the fragment.
	 */
	public static FragmentChooseAppliance newInstance(String idBuildingToMonitor) {
		FragmentChooseAppliance fragment =  new FragmentChooseAppliance();
		Bundle args = new Bundle();
		args.putString("idBuilding", idBuildingToMonitor);
		fragment.setArguments( args );
		return fragment;
	}

    public FragmentChooseAppliance() {
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( getArguments() != null ) {
            idBuilding = getArguments().getString("idBuilding");
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		((MirubeeApplication) getActivity().getApplication()).sendTracker("Appliance Building");

	    View rootView = inflater.inflate( R.layout.appliance_all, container, false );
	    RelativeLayout container_principal = (RelativeLayout) rootView.findViewById( R.id.container_principal );

		// The new id is kept in the inherited iContainerPrincipalID as well as set on the view, so
		// the two always agree.
		iContainerPrincipalID = Utils.getNextIdVista();
	    container_principal.setId( iContainerPrincipalID );

		gridView = (GridView) rootView.findViewById( R.id.gridview );
		nom = (TextView) rootView.findViewById( R.id.nom );

        RelativeLayout	layout_buttons = (RelativeLayout) rootView.findViewById( R.id.bottom );
        RelativeLayout 	rl_back = (RelativeLayout) layout_buttons.findViewById( R.id.cancelar );
        RelativeLayout 	rl_ok = (RelativeLayout) layout_buttons.findViewById( R.id.guardar );

        rl_back.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	MyDissmis();
            }
        });

        rl_ok.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	save();
            }
        });

		// Called only after gridView has been found, because checkServerAccess sets the adapter on
		// it.
		load();

        // Consume clicks so they don't reach the views underneath
        rootView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
         });
        return rootView;
	}


	/**
	 * Shows the loading indicator before leaving the UI thread; success closes it through
	 * checkServerAccess and failure closes it directly.
	 */
	private void load () {

		openLoading();

		new Thread( new Runnable() {
			@Override
			public void run() {
			    // Only the residential group is requested.
			    ApplianceGroup group = new ApplianceGroup();
			    group.group = "residential";
			    BuildingController.getAppliancesGroup(group, new BuildingController.IResposta_GetAppliancesGroup() {

					@Override
					public void onSuccess_BC(HashMap<String, ApplianceType> appliancesGroup) {
						appliancesAllType = new ArrayList<ApplianceType>();

						// Only the map's values are kept. The keys are dropped, and the order
						// comes from the sort below, which needs ApplianceType to be Comparable.
						for ( Map.Entry<String, ApplianceType> entry : appliancesGroup.entrySet() ) {
							appliancesAllType.add( entry.getValue() );
						}

						Collections.sort( appliancesAllType );
						// This still runs on the callback's thread, so all view work is handed to
						// checkServerAccess.
						checkServerAccess();
					}

					@Override public void onFailure_BC(final ResponseServices response) {
						runOnUiThreadIfAdded(new Runnable() {
							@Override
							public void run() {
								closeLoading();
								Utils.mostrarOneButton_Error(getActivity(), response);
							}
						});
					}

				});
			}
		}).start();
	}

	/**
	 * Builds the adapter on the UI thread and answers the adapter's refresh event with
	 * notifyDataSetChanged so the grid redraws.
	 */
	private void checkServerAccess() {
		runOnUiThreadIfAdded( new Runnable() {
			@Override
			public void run() {
				closeLoading();
				adapter = new Adapter_ApplianceType( getActivity(), appliancesAllType );
				adapter.setCustom_Adapter_ApplianceType_Event( new Adapter_ApplianceType.Custom_Adapter_ApplianceType_Event() {
					@Override public void refresh() {
						adapter.notifyDataSetChanged();
					}
				} );
				gridView.setAdapter( adapter );
			}
		} );
	}

	private void save() {
		// A negative getSeleccionat means nothing is selected, as does a grid with no adapter yet
		// (the types have not arrived, or failed to), and the user gets an error dialog instead of
		// a request.
		if ( adapter != null && adapter.getSeleccionat() >= 0 ) {

			final ApplianceType applianceSelected = (ApplianceType) adapter.getItem( adapter.getSeleccionat() );
			final Appliance newAppliance = new Appliance();
			newAppliance.applicanceTypeId = applianceSelected.applianceTypeId;

			// A blank field falls back to the type's own name, so leaving it empty for a type
			// named Fridge saves the appliance as Fridge. Only the exact empty string counts, so a
			// name made of spaces is kept as typed.
			if ( nom.getText().toString().equals( "" ) ) 	newAppliance.name = applianceSelected.name;
			else 											newAppliance.name = nom.getText().toString();

			// Stamped with the current year from Utils, not chosen by the user.
			newAppliance.year = Utils.getCurrentYear();

			openLoading();
			new Thread( new Runnable() {
				@Override
				public void run() {
					BuildingController.newAppliancesForBuilding( idBuilding, newAppliance, new BuildingController.IResposta_newAppliancesForBuilding() {
						@Override
						public void onSuccess_BC() {
							runOnUiThreadIfAdded(new Runnable() {
								@Override
								public void run() {
									// The caller's view is updated before this screen is
									// dismissed.
									if ( IListener != null ) IListener.updateView();
									closeLoading();
									MyDissmis();
								}
							});
						}

						@Override
						public void onFailure_BC(final ResponseServices response) {
							runOnUiThreadIfAdded(new Runnable() {
								@Override
								public void run() {
									closeLoading();
									Utils.mostrarOneButton_Error(getActivity(), response);
								}
							});
						}
					} );
				}
			}).start();
		}
		else Utils.mostrarOneButtonText( getActivity(), "", getString( R.string.noApplianceSelectedError) );
	}

    /**
     * Reports the framework's isVisible, which needs the fragment added, not hidden and in a shown
     * window.
     */
    public boolean IsFragmentVisible() {
        return isVisible();
    }
}
