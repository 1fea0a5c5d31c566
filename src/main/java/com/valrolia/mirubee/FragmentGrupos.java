package com.valrolia.mirubee;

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
import com.valrolia.controller.GroupController;
import com.valrolia.model.Group;

import java.util.ArrayList;

/**
 * Lists the user's building groups, adds one through FragmentGrupo, deletes one, and selects one
 * (group mode). It handles the adapter's events.
 */
public class FragmentGrupos extends NewMainFragment implements Adapter_Group.Adapter_Group_CustomEvent {

	private ListView list;
	private TextView no_items;

	public FragmentGrupos() {}

	public static FragmentGrupos newInstance() {
		FragmentGrupos fragment = new FragmentGrupos();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		((MirubeeApplication) getActivity().getApplication()).sendTracker("Listado Grupos");

		View rootView = inflater.inflate( R.layout.title_and_list, container, false );
		RelativeLayout container_principal = (RelativeLayout) rootView.findViewById( R.id.container_principal );

		iContainerPrincipalID = Utils.getNextIdVista();
		container_principal.setId( iContainerPrincipalID );

		TextView tittle = (TextView) rootView.findViewById( R.id.tittle );
		tittle.setText( getString( R.string.groupTitle) );

		no_items = (TextView) rootView.findViewById( R.id.no_items );
		no_items.setText( getString( R.string.groupsInstructions) );

		list = (ListView) rootView.findViewById( R.id.list );
		updateView();

		FrameLayout btn_mas = (FrameLayout) rootView.findViewById( R.id.btn_more );
		btn_mas.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The form is stacked, so its Cancel (MyDissmis) comes back here. On success the
				// form selects the new group and goes on to choose its buildings (16).
				FragmentGrupo fGrupo = FragmentGrupo.newInstance( true );

				// Without a listener the click does nothing.
				if ( mListener != null ) {
					mListener.afegirFragment( fGrupo );
				}
			}
		} );

		return rootView;
	}

	/**
	 * Reads the groups from the singleton on every call, so after a delete the view shows the
	 * updated list. The list is null when the groups could not be loaded at login; that and an
	 * empty list show the instructions and hide the list. A new adapter is set each time.
	 */
	private void updateView() {
		ArrayList<Group> groups = SingletonMirubee.getInstance().userData().getGroups();

		if ( groups == null || groups.size() == 0 ) {
			no_items.setVisibility( View.VISIBLE );
			list.setVisibility( View.GONE );
		}
		else {
			no_items.setVisibility( View.GONE );
			list.setVisibility( View.VISIBLE );

			Adapter_Group adapter = new Adapter_Group( getActivity(), getActivity(), getResources(), groups);
			adapter.setCustomEventListener( this );
			list.setAdapter( adapter );
		}
	}

	/**
	 * Row tap: the group is selected (kept in memory and in the preferences) and the activity
	 * enters group mode, with the group's name as header and the group's real time.
	 */
	@Override
	public void groupChanged(int groupId) {
		SingletonMirubee.getInstance().setGroupSelected( getActivity(), groupId );

		((New_Activity) getActivity()).groupChanged();
		((New_Activity) getActivity()).showMenuLateral();
	}

	@Override
	public void onEsborrarGroup(final int posicio) {
		openLoading();

		new Thread( new Runnable() {
			@Override
			public void run() {
				final Group grup = SingletonMirubee.getInstance().userData().getGroups().get(posicio);

				GroupController.deleteGroup(grup, new GroupController.IResposta_deleteGroup() {
					@Override
					public void onSuccess_BC() {
						getActivity().runOnUiThread(new Runnable() {
							public void run () {
								closeLoading();
								updateView();

								// The deleted group was the selected one: reset the selection and
								// leave group mode (groupChanged falls through to the building).
								if ( grup.getId() == SingletonMirubee.getInstance().groupSelected ) {
									SingletonMirubee.getInstance().setGroupSelected( getActivity(), 0 );
									((New_Activity) getActivity()).groupChanged();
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

	private void error(final ResponseServices response) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				closeLoading();
				Utils.mostrarOneButton_Error(getActivity(), response);
			}
		});
	}
}
