/*
 * Empty state for the solar screen: tapping the meters area leads to the meters screen, making
 * sure a solar panel appliance exists first. In onCreate a background thread loads the building's
 * appliances and sets buildingWithSolarPanel when any has type "solar_panel". On tap, goMeters
 * registers a new solar panel for the current year if none was found, then dismisses this screen
 * and adds FragmentMedidores through mListener. The flag is written from the load callback and
 * read on tap, so a tap before the load completes still sees false.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.model.Appliance;
import com.valrolia.model.Building;

import java.util.ArrayList;

public class FragmentSolarEmpty extends NewMainFragment {

    private RelativeLayout meters;

    public FragmentSolarEmpty() {
        // Required empty public constructor
    }

    /**
     * Stays false until the appliance load finds a solar panel, and also if the load fails.
     */
    private boolean buildingWithSolarPanel = false;

    public static FragmentSolarEmpty newInstance(){
        FragmentSolarEmpty fragment = new FragmentSolarEmpty();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Building building = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
            if (building != null) {
                final String buildingId = building.getBuildingID_String();
                new Thread(new Runnable() {
                    public void run() {
                        BuildingController.getBuildingAppliances(buildingId, new BuildingController.IResposta_GetBuildingAppliances() {
                            @Override
                            public void onSuccess_BC(ArrayList<Appliance> appliances) {
                                // A null list leaves the flag false; the loop keeps scanning after
                                // a match, which does not change the result.
                                if (appliances != null) {
                                    // Look for a solar panel among the building's appliances
                                    for (int i=0; i<appliances.size(); i++){
                                        Appliance a = appliances.get(i);
                                        // Appliances without a type id are skipped.
                                        if (a.applicanceTypeId != null && a.applicanceTypeId.equals("solar_panel")) {
                                            buildingWithSolarPanel = true;
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure_BC(ResponseServices response) {

                            }
                        });
                    }
                }).start();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.solar_empty, container, false);


        meters = (RelativeLayout) view.findViewById(R.id.metters);
        meters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMeters();
            }
        });
        return view;
    }

    /**
     * Navigates to the meters screen, first registering a solar panel only when none was found.
     */
    private void goMeters() {

        if (!buildingWithSolarPanel) {
            Building building = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
            if (building != null) {
                // Register a solar panel appliance for the building
                Appliance appliance = new Appliance();
                // The new appliance is a solar panel dated to the current year with an empty name.
                appliance.applicanceTypeId = "solar_panel";
                appliance.year = Utils.getCurrentYear();
                appliance.name = "";

                // Success and failure both dismiss and open the meters screen, so a failed
                // registration does not block navigation.
                BuildingController.newAppliancesForBuilding(building.getBuildingID_String(), appliance, new BuildingController.IResposta_newAppliancesForBuilding() {
                    @Override
                    public void onSuccess_BC() {
                        MyDissmis();
                        // Without a listener the screen is dismissed but nothing is added in its
                        // place.
                        if (mListener != null) {
                            FragmentMedidores fragment = FragmentMedidores.newInstance();
                            mListener.afegirFragment(fragment);
                        }
                    }

                    @Override
                    public void onFailure_BC(ResponseServices response) {
                        MyDissmis();
                        if (mListener != null) {
                            FragmentMedidores fragment = FragmentMedidores.newInstance();
                            mListener.afegirFragment(fragment);
                        }
                    }
                });

            }
        } else {
            // A panel already exists, so the meters screen opens at once with no registration
            // call.
            MyDissmis();
            if (mListener != null) {
                FragmentMedidores fragment = FragmentMedidores.newInstance();
                mListener.afegirFragment(fragment);
            }
        }
    }
}
