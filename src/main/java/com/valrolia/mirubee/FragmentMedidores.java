/*
 * Lists the meters of the building currently selected in the shared singleton and opens the
 * swipeable detail view for a tapped meter. onCreateView wires up the layout and the add button,
 * then updateViews fills the list from the building's meters. The list adapter reports taps back
 * through openMedidorDetalle, which hands the whole meter list and the tapped position to
 * FragmentMedidorPager.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.Building;
import com.valrolia.model.Device;

import java.util.ArrayList;

public class FragmentMedidores extends NewMainFragment implements Adapter_Device.CustomListAdapter_Device_CustomEvent {

	private ArrayList<Device> devices;
	private TextView no_items;
	private ListView list;
	private FrameLayout btn_more;

	public static FragmentMedidores newInstance() {
		FragmentMedidores fragment = new FragmentMedidores();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentMedidores() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		MirubeeApplication application = (MirubeeApplication)getActivity().getApplication();
		application.sendTracker("Medidores");

		View rootView = inflater.inflate( R.layout.title_and_list, container, false);

		RelativeLayout c = (RelativeLayout) rootView.findViewById(R.id.container_principal);
		// Gives the container a fresh id from Utils.getNextIdVista and keeps that id in the
		// inherited iContainerPrincipalID.
		iContainerPrincipalID = Utils.getNextIdVista();
		c.setId(iContainerPrincipalID);

		no_items = (TextView) rootView.findViewById(R.id.no_items);
		list = (ListView) rootView.findViewById(R.id.list);

		btn_more = (FrameLayout) rootView.findViewById(R.id.btn_more);
		btn_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentInstalacion0 obj0 =  FragmentInstalacion0.newInstance() ;
				mListener.afegirFragment(obj0);
			}
		});

		TextView tittle = (TextView) rootView.findViewById(R.id.tittle);
		tittle.setText( getString(R.string.meterTitle));

		updateViews();
		return rootView;
	}


	private void updateViews() {
		Building bSelected = SingletonMirubee.getInstance().getBuildingSelected(this.getActivity());
		// With no building selected, the add button is hidden and the list is never given an
		// adapter.
		if(bSelected!=null) {
			Utils.Escriure("FragmentMedidores- Building Selected ID: " + bSelected.getId());
			devices = bSelected.meters;
			// An empty meter list shows the no-meters message in place of the list.
			if (devices.size() == 0){
				no_items.setText(getString(R.string.noMetersAvailable));
				no_items.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}else {
				no_items.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);

				Adapter_Device adapter = new Adapter_Device( getActivity(), getResources(),  devices);
				list.setAdapter(adapter);
				adapter.setCustomEventListener(this);
			}

		} else {
			btn_more.setVisibility(View.GONE);
		}
	}

	@Override
	public void openMedidorDetalle(Device item, int pos) {
		if (mListener != null) {
			MyDissmis();
			// The copy keeps list order, so pos from the adapter still points at the same meter in
			// the array the pager receives; for example, tapping the third row opens page 2.
			Device[] devices_Array = new Device[devices.size()];
			int n=0;
			for (Device dispositivo :devices) {
				devices_Array[n] = dispositivo;
				n++;
			}

			FragmentMedidorPager obj =  FragmentMedidorPager.newInstance(pos, devices_Array) ;
			mListener.canviFragment(obj);
		}

	}

	@Override
	public boolean IsFragmentVisible() {
		return isVisible();
	}

}
