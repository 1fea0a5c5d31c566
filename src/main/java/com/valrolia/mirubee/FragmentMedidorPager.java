/*
 * Shows the meters of one building as swipeable pages, with a row of dot indicators that follows
 * the current page. The creator passes a start position and a Device array through the arguments
 * bundle, and onCreate reads them back. onCreateView builds one dot per device, hands the same
 * array to the pager adapter and jumps to the start position. The page listener and the adapter's
 * left and right callbacks both drive the pager. actual_page remembers which dot is lit so that
 * dot can be turned off on the next selection.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrolia.model.Device;

public class FragmentMedidorPager extends NewMainFragment implements CustomAdapterViewPager_Mediador.CustomAdapterViewPager_Mediador_CustomEvent {

	private ViewPager pager;
	private int PosicioInicial;
	private FrameLayout[] punts_view;
	private Device[] devices;
	/**
	 * Index of the lit dot; onPageSelected turns this one off before it lights the newly selected
	 * position.
	 */
	private int actual_page;
	
	public static FragmentMedidorPager newInstance(int Pos, Device[] devices) {
		FragmentMedidorPager fragment = new FragmentMedidorPager();
		Bundle args = new Bundle();
		args.putInt("pos", Pos);
		args.putParcelableArray("devices",  devices);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentMedidorPager() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			
			Bundle bundle = getArguments();
			PosicioInicial = bundle.getInt("pos");
			devices = (Device[]) bundle.getParcelableArray("devices");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		View rootView = inflater.inflate(	R.layout.layout_fragment_medidor_pager, container, false);
		
		FrameLayout b = (FrameLayout) rootView.findViewById(R.id.btn_more);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Order matters here: this fragment is dismissed first, the meter list comes in
				// through canviFragment, and only then is the installation fragment added through
				// afegirFragment.
				MyDissmis();
				FragmentMedidores obj =  FragmentMedidores.newInstance() ;
				mListener.canviFragment(obj);
				FragmentInstalacion0 obj0 =  FragmentInstalacion0.newInstance() ;
				mListener.afegirFragment(obj0);

			}
		});

		RelativeLayout punts = (RelativeLayout)rootView.findViewById(R.id.lyt_punts);

		LinearLayout ln_container = (LinearLayout) punts.findViewById(R.id.ln_container);
		// There is one dot per device, so dot indexes match pager positions; an empty array builds
		// no dots and lights none.
		punts_view = new FrameLayout[devices.length];
		for(int n = 0; n<devices.length; n++) {
			FrameLayout f = (FrameLayout) inflater.inflate(R.layout.punt_view_pager, null, false);
			ln_container.addView(f);
			punts_view[n] = f;
			if(n == 0) {
				actual_page = 0;
				puntON(f);
			}
		}

		pager = (ViewPager) rootView.findViewById(R.id.view_pager_medidor);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// This relies on the adapter holding exactly the devices array, so position is always
				// a valid index into punts_view.
				FrameLayout f = punts_view[actual_page];
				puntOFF(f);
				actual_page = position;
				f = punts_view[position];
				puntON(f);
			}

		});
		
		CustomAdapterViewPager_Mediador adapter = new CustomAdapterViewPager_Mediador(getActivity(), getFragmentManager());
		adapter.addAll(devices);
		pager.setAdapter(adapter);
		// This runs after the page listener is registered, so opening at position 2 turns dot 0
		// off and dot 2 on.
		pager.setCurrentItem(PosicioInicial);
		
		adapter.setCustomEventListener( this);

		return rootView;
	}




	private void puntON(FrameLayout f) {
		ImageView img = (ImageView) f.findViewById(R.id.punt);
		img.setImageDrawable(this.getResources().getDrawable(R.drawable.punt_view_pager_on));
	}

	private void puntOFF(FrameLayout f) {
		ImageView img = (ImageView) f.findViewById(R.id.punt);
		img.setImageDrawable(this.getResources().getDrawable(R.drawable.punt_view_pager_off));
	}

	@Override
	public void GO_Left() {
		// Moves stay within 0..devices.length-1, and at either end the call does nothing; for
		// example, GO_Right on the last of three meters (index 2) leaves the page where it is.
		if(pager.getCurrentItem() > 0) {
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}

	@Override
	public void GO_Right() {
		if(pager.getCurrentItem() < (devices.length - 1)) {
			pager.setCurrentItem(pager.getCurrentItem() +1);
		}
	}
}
