/*
 * Shows a set of appliances in a swipeable pager with a row of page-indicator dots, starting at a
 * position passed in through the factory arguments. newInstance stores the start position and the
 * appliance array in the arguments bundle, onCreate reads them back, and onCreateView builds one
 * dot per appliance, makes the pager's page-change listener move the lit dot, and fills the
 * adapter. The adapter calls back into this fragment through its event interface to step left or
 * right, close the pager or ask for a group name, and those requests are passed on to the
 * activity-side listener when one is set. With no listener, close requests still dismiss the pager
 * but nothing is passed on.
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

import com.valrolia.model.Appliance;

public class FragmentElectrodomesticPager extends NewMainFragment implements CustomAdapterViewPager_Appliance.CustomAdapterViewPager_Appliance_CustomEvent {

	/*
	Creacion del listener externo que se utilizara como comunicacion con la activity padre
	 */
    private IEditionAppliance IListener;

    public void setCustomEventListener(IEditionAppliance eventListener) {
        // Can be set at any time; newAppliance, close_and_updateview and getGroup each check for
        // null, so an unset listener only silences those callbacks.
        IListener = eventListener;
    }

    //-------------------------------------------
    //	VARIABLES
    //-------------------------------------------

    private int PosicioInicial;
    private Appliance[] appliances;

    /**
     * Index of the dot that is lit now; onPageSelected uses it to find the dot to switch off
     * before it stores the new position.
     */
    private int actual_page;
    private ViewPager pager;
    private FrameLayout punts_view[];
    //-------------------------------------------

    //-------------------------------------------
    //ON CREATE
    //-------------------------------------------
    public static FragmentElectrodomesticPager newInstance(int pos, Appliance[] array_appliances) {
        FragmentElectrodomesticPager fragment = new FragmentElectrodomesticPager();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putParcelableArray("appliances", array_appliances);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentElectrodomesticPager() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            PosicioInicial = bundle.getInt("pos");
            appliances = (Appliance[]) bundle.getParcelableArray("appliances");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.layout_fragment_medidor_pager, container, false);

		FrameLayout btn_mas = (FrameLayout) v.findViewById(R.id.btn_more);
		btn_mas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.Escriure("btn_more CLICK 2!!");
				newAppliance();
			}
		});


		//------------------------
		//Inicializamos los puntos
		//------------------------
        RelativeLayout lyt_pager = (RelativeLayout) v.findViewById(R.id.lyt_punts);
        LinearLayout linlin = (LinearLayout) lyt_pager.findViewById(R.id.ln_container);

        // One dot per appliance, so indices in punts_view match pager positions.
        punts_view = new FrameLayout[appliances.length];
        for (int actual=0;actual<appliances.length;actual++){
            FrameLayout punt = (FrameLayout) inflater.inflate(R.layout.punt_view_pager, null, false);

            linlin.addView(punt);
            punts_view[actual] = punt;

            // Only the first dot is lit here, even when PosicioInicial is not 0; the
            // setCurrentItem call further down then reports onPageSelected, which moves the light
            // to the start page.
            if (actual==0){
                actual_page = 0;
                puntON(punt);
            }
        }
		//------------------------


		pager = (ViewPager) v.findViewById(R.id.view_pager_medidor);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
                // The old dot goes off before the index is replaced and the new dot is lit; for
                // example, moving from page 2 to page 3 turns dot 2 off and dot 3 on.
                FrameLayout actual = punts_view[actual_page];
				puntOFF(actual);

                actual_page = position;

                actual = punts_view[actual_page];
                puntON(actual);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});


		CustomAdapterViewPager_Appliance custom_adapter = new CustomAdapterViewPager_Appliance(getActivity(), getFragmentManager());
		custom_adapter.addAll(appliances);
		pager.setAdapter(custom_adapter);

		// Called after setAdapter so the position refers to loaded pages; a start position other
		// than 0 also updates the dots through the listener above.
		pager.setCurrentItem(PosicioInicial);

		/*
        Custom listener para la comunicaciones interna (entre los fragmentos)
         */
		custom_adapter.setCustomEventListener(this);
        return v;
    }
    //-------------------------------------------


	//-------------------------------------------
	//GO_LEFT - GO_RIGHT - PUNTS ON/OFF - CLOSEPAGER
	//-------------------------------------------
    //Set els punts a off o on
    private void puntON(FrameLayout punt_actual){
        ImageView pto_actual = (ImageView) punt_actual.findViewById(R.id.punt);
        pto_actual.setImageDrawable(getResources().getDrawable(R.drawable.punt_view_pager_on));
    }
    private void puntOFF(FrameLayout punt_actual){
        ImageView pto_actual = (ImageView) punt_actual.findViewById(R.id.punt);
        pto_actual.setImageDrawable(getResources().getDrawable(R.drawable.punt_view_pager_off));
    }

	/**
	 * The pager is dismissed first, then the listener is asked to start a new appliance.
	 */
	private void newAppliance() {

		//----------------------
		//Cerrar el pager
		//----------------------
		MyDissmis();
		//----------------------

        if (IListener!=null){
            IListener.newAppliance();
        }

    }
    @Override
    public void GO_Left(){
        // The bound check keeps the index at 0 or above, so on the first page the call does
        // nothing.
        if (pager.getCurrentItem()>0){
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }
    @Override
    public void GO_Right(){
        // The upper bound is length-1; for example, with 3 appliances GO_Right on page 2 is
        // ignored.
        if (pager.getCurrentItem()<appliances.length-1){
            pager.setCurrentItem(pager.getCurrentItem()+1);
        }
    }
	//-------------------------------------------

	@Override
	public void close_pager() {
		MyDissmis();
	}

	@Override
	public void close_and_updateview(){
		// Unlike close_pager, this also asks the listener to refresh its view after the dismiss.
		MyDissmis();

		/*
		Se llama este evento para que me actualice la vista de la lista
		 */
		if (IListener!=null){
			IListener.updateView();
		}
	}

	@Override
	public String getGroup(String applianceTypeId) {
		// With no listener, callers get an empty string rather than null.
		if (IListener!=null){
			return IListener.getGroup(applianceTypeId);
		}
		else{
			return "";
		}
	}
}
