package com.valrolia.mirubee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.GroupController;
import com.valrolia.model.Building;
import com.valrolia.model.Group;

import java.util.ArrayList;

/**
 * Chooses which of the user's buildings form the selected group. Each building has a checkbox,
 * ticked when its id is in the group's buildings_id. Save sends the ticked ids to the server.
 */
public class FragmentGrupoSelectBuilding extends NewMainFragment {

	private ListView list;
	private TextView no_items;
	private Adapter_Building_Select adapter;

	public FragmentGrupoSelectBuilding() {}

	public static FragmentGrupoSelectBuilding newInstance() {
		FragmentGrupoSelectBuilding fragment = new FragmentGrupoSelectBuilding();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		((MirubeeApplication) getActivity().getApplication()).sendTracker("Grupo Edificios");

		View rootView = inflater.inflate( R.layout.fragment_grupo_select_building, container, false );
		RelativeLayout container_principal = (RelativeLayout) rootView.findViewById( R.id.container_principal );

		iContainerPrincipalID = Utils.getNextIdVista();
		container_principal.setId( iContainerPrincipalID );

		TextView tittle = (TextView) rootView.findViewById( R.id.tittle );
		tittle.setText( getString( R.string.seleccionar_ubicacion_grupo_menu) );

		no_items = (TextView) rootView.findViewById( R.id.no_items );
		no_items.setText( getString( R.string.groupNoBuildings) );

		list = (ListView) rootView.findViewById( R.id.list );
		updateView();

		//----------------------------
		//CANCEL - SAVE BTN
		//----------------------------

		RelativeLayout btn_cancel = (RelativeLayout) rootView.findViewById( R.id.cancelar );
		RelativeLayout btn_save = (RelativeLayout) rootView.findViewById( R.id.guardar );

		btn_cancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen is opened from the drawer (replace, no back stack), so cancel goes to
				// real time, as the group form's edit mode does.
				((New_Activity) getActivity()).onNavigationDrawerItemSelected(100);
			}
		} );

		btn_save.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		} );

		//----------------------------
		rootView.setOnClickListener( new View.OnClickListener() {
			// An empty listener makes the root clickable, so taps on blank areas are consumed
			// here.
			@Override
			public void onClick(View arg0) {
			}
		} );
		//----------------------------

		return rootView;
	}

	/**
	 * Both lists handed to the adapter are copies: the adapter toggles the ids in place, so the
	 * group keeps its ids until the server accepts the new ones, and the cached buildings are
	 * never touched. With no group selected, or no buildings, the empty text is shown instead.
	 */
	private void updateView() {
		Group grup = SingletonMirubee.getInstance().getGroupSelected();
		ArrayList<Building> cachedBuildings = SingletonMirubee.getInstance().userData().getBuildings();

		if ( grup == null || cachedBuildings == null || cachedBuildings.size() == 0 ) {
			adapter = null;
			no_items.setVisibility( View.VISIBLE );
			list.setVisibility( View.GONE );
		}
		else {
			no_items.setVisibility( View.GONE );
			list.setVisibility( View.VISIBLE );

			ArrayList<Building> buildings = new ArrayList<Building>( cachedBuildings );
			ArrayList<Integer> seleccionats = new ArrayList<Integer>();
			if ( grup.getBuildings_id() != null ) {
				seleccionats.addAll( grup.getBuildings_id() );
			}

			adapter = new Adapter_Building_Select( getActivity(), getActivity(), getResources(), buildings, seleccionats );
			list.setAdapter( adapter );
		}
	}

	//-------------------------------------------
	//SAVE GROUP BUILDINGS
	//-------------------------------------------

	private void save() {
		openLoading();

		final ArrayList<Integer> new_buildings_id = new ArrayList<Integer>( adapter.getBuildingSeleccionats() );

		new Thread( new Runnable() {
			@Override
			public void run() {
				final Group grup = SingletonMirubee.getInstance().getGroupSelected();
				final ArrayList<Integer> old_buildings_id = grup.getBuildings_id();
				// The selected group gets the new ids before the request, so modifyGroup sends
				// them. On failure the old ids are put back.
				grup.setBuildings_id( new_buildings_id );

				GroupController.modifyGroup( grup, new GroupController.IResposta_modifyGroup() {
					@Override
					public void onSuccess_BC() {
						getActivity().runOnUiThread( new Runnable() {
							@Override
							public void run() {
								closeLoading();

								// The group's real time, with the group-mode header.
								((New_Activity) getActivity()).groupChanged();
							}
						} );
					}

					@Override
					public void onFailure_BC(ResponseServices response) {
						grup.setBuildings_id( old_buildings_id );

						error( response );
					}
				} );
			}
		} ).start();
	}

	/**
	 * Callable from background callbacks. Loading is closed before the error dialog is shown.
	 */
	private void error(final ResponseServices response) {
		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				closeLoading();
				Utils.mostrarOneButton_Error( getActivity(), response );
			}
		} );
	}
}
