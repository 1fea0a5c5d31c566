/*
 * Lists the user's buildings from SingletonMirubee and handles three events raised by the building
 * adapter: delete, permissions and a change of house. updateView shows either the instructions
 * text or the list, depending on whether any buildings exist. It runs on creation and again after
 * a successful delete. Deleting calls BuildingController.deleteBuilding on a worker thread and
 * returns to the UI thread to refresh. The add button and the permissions event push new fragments
 * through mListener.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.model.Building;

import java.util.ArrayList;

public class FragmentEdificis extends NewMainFragment implements Adapter_Building.CustomListAdapter_Building_CustomEvent {

	private ListView list;
	private TextView no_items;

	public FragmentEdificis() {}

	public static FragmentEdificis newInstance() {
		FragmentEdificis fragment = new FragmentEdificis();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		((MirubeeApplication) getActivity().getApplication()).sendTracker("Listado Edificios");

		View rootView = inflater.inflate( R.layout.title_and_list, container, false );
		RelativeLayout container_principal = (RelativeLayout) rootView.findViewById( R.id.container_principal );

		iContainerPrincipalID = Utils.getNextIdVista();
		container_principal.setId( iContainerPrincipalID );

		TextView tittle = (TextView) rootView.findViewById( R.id.tittle );
		tittle.setText( getString( R.string.buildingTitle) );

		no_items = (TextView) rootView.findViewById( R.id.no_items );
		no_items.setText( getString( R.string.buildingsInstructions) );

		list = (ListView) rootView.findViewById( R.id.list );
		// Needs list and no_items to be found first, since updateView sets their visibility.
		updateView();

		FrameLayout btn_mas = (FrameLayout) rootView.findViewById( R.id.btn_more );
		btn_mas.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the next screen with true as its argument; nothing is shown if no
				// listener is attached.
				FragmentUbicacio fUbicacio = FragmentUbicacio.newInstance( true );

				if ( mListener != null ) {
					mListener.afegirFragment( fUbicacio );
				}
			}
		} );

		return rootView;
	}

	private void updateView() {
		// Read from the singleton on every call, and a new adapter is built each time rather than
		// notifying the old one, so after a delete the list shows whatever the singleton then
		// holds.
		ArrayList<Building> buildings = SingletonMirubee.getInstance().userData().getBuildings();

		if ( buildings.size() == 0 ) {
			no_items.setVisibility( View.VISIBLE );
			list.setVisibility( View.GONE );
		}
		else {
			no_items.setVisibility( View.GONE );
			list.setVisibility( View.VISIBLE );

			Adapter_Building adapter = new Adapter_Building( getActivity(), getActivity(), getResources(), buildings);
			adapter.setCustomEventListener( this );
			list.setAdapter( adapter );
		}
	}

	@Override
	public void onEsborrarBuilding(final int posicio) {
		openLoading();

		new Thread( new Runnable() {
			@Override
			public void run() {
				BuildingController.deleteBuilding(SingletonMirubee.getInstance().userData().getBuildings().get(posicio),
						new BuildingController.IResposta_deleteBuilding() {
					@Override
					public void onSuccess_BC() {
						getActivity().runOnUiThread(new Runnable() {
							public void run () {
								closeLoading();
								updateView();

								// No buildings left: reset the selection and hide the side menu
								if ( SingletonMirubee.getInstance().userData().getBuildings().size() == 0 ) {
									SingletonMirubee.getInstance().buildingSelected = 0;
									((New_Activity) getActivity()).hideMenuLateral();
								}
							}
						});
					}

					@Override
					public void onFailure_BC(ResponseServices response) {
						error( response );
					}
				});
			}
		}).start();
	}

	/**
	 * Switches to the UI thread to close the loading indicator and show the server's error with a
	 * single button.
	 */
	private void error(final ResponseServices response) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				closeLoading();
				Utils.mostrarOneButton_Error(getActivity(), response);
			}
		});
	}

	@Override
	public void onPermisosBuilding(String id) {
		if (mListener!=null) {
			// The session token goes into the path and the building id into page_redirect, so id
			// 42 opens /buildings/42/roles/ in the web view titled with menuPermissions.
			Fragment_Web_View newFragment = Fragment_Web_View.newInstance("https://app.meterportal.example/portal_front/index.php/login/redirect/authorization_token/" + SingletonMirubee.getInstance().tockenSession() + "?page_redirect=/buildings/"+id+"/roles/&params=no_header", getString(R.string.menuPermissions));
			mListener.afegirFragment( newFragment );
		}
	}

	@Override
	public void houseChanged() {
		// The event is passed on only when the host is New_Activity; in any other activity it is
		// dropped.
		Activity activity = getActivity();
		if ( activity instanceof New_Activity ) ((New_Activity) activity).houseChanged();
	}
}
