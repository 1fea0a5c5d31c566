/*
 * Shows a form for a building's name, postal code, area and number of people, used either to
 * create a building or to edit the selected one, as chosen by the esAlta argument. In edit mode
 * the fields are filled from the building that SingletonMirubee holds as selected. Saving checks
 * the fields, opens the loading overlay, then starts a worker thread that calls
 * BuildingController. The server callbacks post back through runOnUiThreadIfAdded to close the
 * overlay and navigate, or to show the error. A failed edit puts the old values back on the
 * selected building.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.model.Building;

import java.util.ArrayList;
import java.util.TimeZone;

public class FragmentUbicacio extends NewMainFragment {


    private EditText nom;
    private EditText codigo_postal;
    private EditText superficie;
    private EditText num_persones;

    /**
     * True means create a new building; it stays false when no arguments are set, so the fragment
     * then works in edit mode.
     */
    private boolean esAlta;

    /**
     * The flag goes into the arguments Bundle rather than a field, so onCreate reads it back even
     * after Android recreates the fragment.
     */
    public static FragmentUbicacio newInstance(boolean esAlta) {

		FragmentUbicacio fragment = new FragmentUbicacio();
		Bundle args = new Bundle();
		args.putBoolean("esAlta", esAlta);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            esAlta = getArguments().getBoolean("esAlta");
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflate, final ViewGroup container, Bundle savedInstanceState) {
		((MirubeeApplication) getActivity().getApplication()).sendTracker("Appliance Building");

        View v = inflate.inflate(R.layout.ubicacio,container,false);

        RelativeLayout r1 = (RelativeLayout) v.findViewById(R.id.container_principal);
        // Gives the root container a freshly generated id, kept in the inherited
        // iContainerPrincipalID.
        iContainerPrincipalID = Utils.getNextIdVista();
        r1.setId(iContainerPrincipalID);

        nom = (EditText) v.findViewById(R.id.nom);
        codigo_postal = (EditText) v.findViewById(R.id.codigo_postal);
        superficie = (EditText) v.findViewById(R.id.superficie);
        num_persones = (EditText) v.findViewById(R.id.num_persones);

        if (!esAlta) {

            // Edit mode needs a selected building whose people count is not null, because toString
            // is called on it below.
            Building b = SingletonMirubee.getInstance().getBuildingSelected(getActivity());

            nom.setText(b.getName());
            codigo_postal.setText(b.getPostal_code());
            // The area is shown rounded, so 85.6 appears as "86", and saving without touching the
            // field writes 86.0 back.
            int superficieTemp = Math.round(b.getArea());

            superficie.setText(superficieTemp + "");
            num_persones.setText(b.getNum_people().toString());

        } else {
            // Create mode starts with a default name, and the four labels are set INVISIBLE, which
            // hides them but keeps their space in the layout.
            nom.setText(getString(R.string.opcion_tu_casa));

            v.findViewById(R.id.txt1).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.txt2).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.txt3).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.txt4).setVisibility(View.INVISIBLE);
        }

        RelativeLayout bottom = (RelativeLayout) v.findViewById(R.id.bottom);

        RelativeLayout cancelar = (RelativeLayout) bottom.findViewById(R.id.cancelar);
        RelativeLayout guardar  = (RelativeLayout) bottom.findViewById(R.id.guardar);


        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.hideKeyboard(getActivity());

                // Create mode dismisses the form; edit mode selects drawer item 100, the same item
                // modify_correcte goes to after a successful edit.
                if (esAlta) {
                    MyDissmis();
                } else {
                    ((New_Activity) getActivity()).onNavigationDrawerItemSelected(100);
                }
            }
        });

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(getActivity());
                save(esAlta);
            }
        });

        // consume clicks so they don't reach the views underneath
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        return v;
    }

    // guarda tot
    private void save(boolean esAlta) {

        // Empty text is rejected, so whitespace counts as filled in the name and postal code. The
        // area and the number of people must also read as numbers. The first field that fails
        // shows the toast and stops the save before the loading overlay opens.
        if (nom.getText() == null || nom.getText().toString().equals("")) {
            Toast.makeText(getActivity(), getString(R.string.todosCamposObligatorios), Toast.LENGTH_SHORT).show();

        }  else if (codigo_postal.getText() == null || codigo_postal.getText().toString().equals("")) {
            Toast.makeText(getActivity(), getString(R.string.todosCamposObligatorios), Toast.LENGTH_SHORT).show();
        }
        else if (superficie.getText() == null || superficie.getText().toString().equals("")) {
            Toast.makeText(getActivity(), getString(R.string.todosCamposObligatorios), Toast.LENGTH_SHORT).show();
        }
        else if (num_persones.getText() == null || num_persones.getText().toString().equals("")) {
            Toast.makeText(getActivity(), getString(R.string.todosCamposObligatorios), Toast.LENGTH_SHORT).show();
        }
        else {
            // The worker threads parse these two, so text such as "85,5" or "2.5" people stops here.
            try {
                // The parsed values are thrown away, because this only checks the text.
                // Float.parseFloat also accepts forms such as "1e3" and "NaN", and both parsers
                // accept negative values such as "-3".
                Float.parseFloat(superficie.getText().toString());
                Integer.parseInt(num_persones.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), getString(R.string.todosCamposObligatorios), Toast.LENGTH_SHORT).show();
                // Returning before openLoading means a rejected form never leaves the overlay
                // open.
                return;
            }
            // Both the success and the failure callbacks of each branch call closeLoading through
            // runOnUiThreadIfAdded, which closes this overlay.
            openLoading();

            if (esAlta) {
                saveAlta();
            } else {
                modify();
            }
        }
    }

    private void saveAlta() {

        // The worker thread reads the EditText text itself, and it calls getActivity() when the
        // request starts, not when the button is pressed.
        Thread buildingSaveAlta = new Thread(new Runnable() {
            @Override
            public void run() {

                // guardavem valors
                final Building building = new Building();

                final String sNom = nom.getText().toString();
                final String sCodiPostal = codigo_postal.getText().toString();

                building.setName(sNom);
                building.setPostal_code(sCodiPostal);
                building.setArea(Float.parseFloat(superficie.getText().toString()));
                building.setNum_people(Integer.parseInt(num_persones.getText().toString()));
                // Records the device's default time zone ID for the new building.
                building.setTimezone(TimeZone.getDefault().getID());
                // A new building starts with an empty meters list rather than null.
                building.meters = new ArrayList<>();

                // creem al servidor
                BuildingController.createNewBuilding(getActivity(), building, new BuildingController.IResposta_createNewBuilding() {
                    @Override
                    public void onSuccess_BC() {

                        // actualitzem GUI
                        runOnUiThreadIfAdded(new Runnable() {
                            @Override
                            public void run() {

                                closeLoading();
                                ((New_Activity) getActivity()).onNavigationDrawerItemSelected(1);

                                ((New_Activity) getActivity()).showMenuLateral();

                                // The header text changes only when the user has at least one
                                // building. With no country, the subtitle begins with the
                                // separator, for example " - 08001".
                                if (SingletonMirubee.getInstance().userData().getBuildings().size() > 0) {

                                    Building b = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
                                    String country = b != null ? b.getCountry() : "";

                                    ((New_Activity) getActivity()).updateTextHouse(sNom, country + " - " + sCodiPostal);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure_BC(ResponseServices errorServices) {
                        // Nothing needs rolling back here, because the new building was never
                        // stored locally.
                        error(errorServices);
                    }
                });

            }
        });
        buildingSaveAlta.start();
    }

	private void modify() {

        // Edit mode changes the selected building in place before the server answers. The old
        // values are saved first so a failure can undo the change.
        Thread buildingModifyThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // guardavem valors
                final Building building = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
                // These four reads have to come before the setters below, or the rollback would
                // restore the new values.
                final String oldName = building.getName();
                final String oldPostal_code = building.getPostal_code();
                final float oldArea = building.getArea();
                final int oldNum_people = building.getNum_people();

                final String sNom = nom.getText().toString();
                final String sCodiPostal = codigo_postal.getText().toString();

                building.setName(sNom);
                building.setPostal_code(sCodiPostal);
                building.setArea(Float.parseFloat(superficie.getText().toString()));
                building.setNum_people(Integer.parseInt(num_persones.getText().toString()));


                // modifiquem al servidor
                BuildingController.modifyBuilding(building, new BuildingController.IResposta_modifyBuilding() {
                    @Override
                    public void onSuccess_BC() {

                        // actualitzem GUI
                        modify_correcte(sNom, building.getCountry() + " - " + sCodiPostal);
                    }

                    @Override
                    public void onFailure_BC(ResponseServices errorServices) {

                        // restaurem els valors antics
                        Building building = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
                        building.setName(oldName);
                        building.setPostal_code(oldPostal_code);
                        building.setArea(oldArea);
                        building.setNum_people(oldNum_people);

                        error(errorServices);
                    }
                });
            }
        });
        buildingModifyThread.start();
	}

    // actualitzem GUI
    private void modify_correcte(final String titol, final String subTitol) {

        // Runs on the UI thread only if the fragment is still added, then returns to drawer item
        // 100 and updates the header with the new name and subtitle.
        runOnUiThreadIfAdded(new Runnable() {
            @Override
            public void run() {

                closeLoading();

                ((New_Activity) getActivity()).onNavigationDrawerItemSelected(100);

                ((New_Activity) getActivity()).updateTextHouse(titol, subTitol);
            }
        });
    }

    // mostrem error
    private void error(final ResponseServices error) {

        // Shared by both flows: it closes the overlay first, then shows a one-button error dialog
        // built from the service response.
        runOnUiThreadIfAdded(new Runnable() {
            @Override
            public void run() {
                closeLoading();
                Utils.mostrarOneButton_Error(getActivity(), error);
            }
        });
    }

    /**
     * Returns isVisible(), which is true only while the fragment is added, not hidden, and its
     * view is attached to a window.
     */
    public boolean IsFragmentVisible() {
        return isVisible();
    }
}
