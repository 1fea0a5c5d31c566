package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.controller.DeviceController;
import com.valrolia.model.Appliance;
import com.valrolia.model.Building;
import com.valrolia.model.Channel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment per escollir entre els electrodomestics del edifici quin està connectat a quin canal.
 * Es mostra un grid view amb la llista de electrodomestics i els que ja estan associats al canal es marquen com marcats.
 * Es podràn seleccionar o deseleccionar segons l'interès de l'usuari
 * En clicar a la icona del llapis es podra posar una descripció al canal
 * El BuildingId i el canal s'indiquen en el metode newInstance
 * <p/>
 * Mètodes:
 * - onCreateView: guarda el gridView, determina l'id de la vista i determina que fer al clicar "cancelar" i "guardar"
 * - setNameCanal: Mostra el nom del canal amb la seva descripció
 * - saveChannelDescription: Metode per guardar la description del canal en el servidor. En un nou Thread es crida al servidor i si són correctes les dades
 * es retorna al Thread principal i s'indica al listener que el canal s'ha actualitzat.
 */
public class FragmentApplianceChannel extends NewMainFragment {


    /**
     * Read from the arguments in onCreate. saveChannel overwrites its appliance list before the
     * request, and a successful update replaces it with the channel the server returns.
     */
    private Channel channel;
    private String buildingId;
    private int numOfAppliance;
    private GridView gridView;

    /**
     * openChannel clears both flags on every call. The grid is built only after both are true, by
     * whichever loader finishes last.
     */
    private boolean isBuildingAppliancesLoaded;
    private boolean isChannelAppliancesLoaded;
    /**
     * Appliances of the building shown in the grid, limited to types known in applianceTypes other
     * than "standby".
     */
    private ArrayList<Appliance> BuildingAppliance;
    /**
     * Ids of the appliances already linked to the channel, stored as both key and value in string
     * form (id 12 becomes "12" -> "12"). The adapter receives the map so it can mark them.
     */
    private HashMap<String, String> channelAppliances;

    private TextView device_sid;
    private Adapter_Appliance adapter;

    private FragmentApplianceChannel_CustomEvent mFMD_Listener;

    public void setCustomEventListener(FragmentApplianceChannel_CustomEvent mFMD_Listener) {
        this.mFMD_Listener = mFMD_Listener;
    }

    /**
     * The channel and building id travel in the arguments under "channel" and "buildingId", so
     * onCreate can read them back when the fragment is recreated.
     */
    public static FragmentApplianceChannel newInstance(Channel channel, String buildingId) {
        FragmentApplianceChannel fragment = new FragmentApplianceChannel();
        Bundle args = new Bundle();
        args.putParcelable("channel", channel);
        args.putString("buildingId", buildingId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, channel and buildingId stay null.
        if(getArguments()!=null) {
            Bundle args = getArguments();
            this.channel = args.getParcelable("channel");
            this.buildingId = args.getString("buildingId");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_appliance, container, false);
        RelativeLayout container_principal = (RelativeLayout)view.findViewById(R.id.container_principal);

        // Replaces the layout id of the root container with one from Utils.getNextIdVista and
        // keeps it in iContainerPrincipalID.
        iContainerPrincipalID = Utils.getNextIdVista();
        container_principal.setId(iContainerPrincipalID);


       gridView = (GridView)view.findViewById(R.id.gridview);


        RelativeLayout medidor_detalle_top = (RelativeLayout)view.findViewById(R.id.medidor_detalle_top);
        TextView llapis = (TextView) medidor_detalle_top.findViewById(R.id.llapis);
        llapis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle("");
                alert.setMessage(getString(R.string.meterNameInstructions));

                final EditText input = new EditText(getActivity());
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                alert.setView(input);
                // Rellenar los datos previos
                if (channel.descriptionChannel != null && !channel.descriptionChannel.equals("") && !channel.descriptionChannel.equals("null")) {
                    input.setText(channel.descriptionChannel);
                }
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String new_descriptionChannel = input.getText().toString();
                        // Whatever is typed is sent, including an empty string.
                        saveChannelDescription(new_descriptionChannel);
                        dialog.cancel();
                    }
                });
                // Cancel button
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });
        device_sid = (TextView) medidor_detalle_top.findViewById(R.id.device_sid);
        setNameCanal();

        RelativeLayout cancelar_layout = (RelativeLayout) view.findViewById(R.id.cancelar);
        cancelar_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.Escriure("cancelar click");
                MyDissmis();
            }
        });
        RelativeLayout guardar_layout = (RelativeLayout) view.findViewById(R.id.guardar);
        guardar_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChannel();
            }
        });

        // Consumeix els clicks perquè no arribin a la vista de sota
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return view;
    }

    /**
     * Builds the header label. Channel 3 with description "Kitchen" gives "CH3 (Kitchen)". A
     * main-connection channel without a description gets the general-option text, with a trailing
     * space. Any other channel shows just "CH3".
     */
    private void setNameCanal() {
        String stringDevice = "CH" + channel.channel_id;

        if (channel.descriptionChannel != null && !channel.descriptionChannel.equals("null") && !channel.descriptionChannel.equals("")) {
            stringDevice += " (" + channel.descriptionChannel + ")";
        } else if (channel.main_connection) {
            stringDevice += " (" + getString(R.string.opcion_general) + ") ";
        }

        device_sid.setText(stringDevice);
    }

    /**
     * Sends the request on a worker thread. The loading overlay opened here is closed on the UI
     * thread by either callback, or at once when no building is selected.
     */
    private void saveChannelDescription(final String new_descriptionChannel) {
        Utils.hideKeyboard(getActivity());

        openLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Building buildingSelected = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
                // With no selected building nothing is sent, and the overlay is closed below.
                if(buildingSelected!=null) {
                    // Set before the request so updateChannel sends the new text. The failure
                    // branch does not restore the previous value.
                    channel.descriptionChannel = new_descriptionChannel;
                    DeviceController.updateChannel(buildingSelected.getBuildingID_String(), channel, new DeviceController.IResposta_updateChannel() {
                        @Override
                        public void onSuccess(final Channel new_channel) {

                            Utils.Escriure("saveChannelDescription onSuccess ");

                            // A null response keeps the locally edited channel.
                            if (new_channel != null) {
                                channel = new_channel;
                            }

                            runOnUiThreadIfAdded(new Runnable() {
                                @Override
                                public void run() {
                                    setNameCanal();
                                    if (mFMD_Listener != null) {
                                        // true marks a description-only change. saveChannel passes
                                        // false.
                                        mFMD_Listener.updateChannel(channel.channel_id, true);
                                    }

                                    closeLoading();
                                }
                            });
                        }

                        @Override
                        public void onFailure(final ResponseServices responseServices) {
                            Utils.Escriure("saveChannelDescription error: " + responseServices.toString());

                            runOnUiThreadIfAdded(new Runnable() {
                                @Override
                                public void run() {
                                    // Redraws from channel, which already holds the text set
                                    // before the request.
                                    setNameCanal();

                                    closeLoading();

                                    Utils.mostrarOneButton_Error(getActivity(), responseServices);
                                }
                            });

                        }
                    });
                } else {
                    runOnUiThreadIfAdded(new Runnable() {
                        @Override
                        public void run() {
                            closeLoading();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so both lists are reloaded and the grid is rebuilt each time the
        // fragment returns.
        openChannel(channel, buildingId);
    }

    /**
     * Two sources feed the grid: the building's appliances from the server, fetched on a worker
     * thread, and the channel's own appliance ids held in memory. Each loader sets its flag and
     * calls checkServerAccess.
     */
    public void openChannel(final Channel channel, String buildingId) {
        Utils.Escriure("ELECTRODOMESTICS openChannel - "+channel.channel_id);

        isBuildingAppliancesLoaded = false;
        isChannelAppliancesLoaded = false;

        openLoading();

        new Thread(new Runnable() {
            public void run() {
                // Uses the buildingId parameter, not the field.
                BuildingController.getBuildingAppliances(buildingId, new BuildingController.IResposta_GetBuildingAppliances() {
                    @Override
                    public void onSuccess_BC(final ArrayList<Appliance> array_appliance) {
                        Utils.Escriure("ELECTRODOMESTICS onSuccess - " + (array_appliance != null ? array_appliance.size() : 0));
                        BuildingAppliance = new ArrayList<Appliance>();
                        if(array_appliance!=null) {
                            Appliance ap;
                            String aItem;
                            for (int i = 0; i < array_appliance.size(); i++) {
                                ap = array_appliance.get(i);

                                // Appliances with a null type id are dropped.
                                if(ap.applicanceTypeId!=null) {
                                    aItem = ap.applicanceTypeId;
                                    if (SingletonMirubee.getInstance().applianceTypes.containsKey(aItem) && !aItem.equals("standby")) {
                                        BuildingAppliance.add(ap);
                                    }
                                }
                            }
                        }
                        isBuildingAppliancesLoaded = true;
                        checkServerAccess(channel);
                    }

                    @Override
                    public void onFailure_BC(final ResponseServices error) {
                        // On failure the grid is still built with an empty building list, so the
                        // loading overlay closes.
                        BuildingAppliance = new ArrayList<Appliance>();
                        isBuildingAppliancesLoaded = true;
                        checkServerAccess(channel);
                    }
                });
            }
        }).start();

        // This branch runs on the calling thread. Both paths leave an empty map when the channel
        // has no appliances.
        if (channel.appliances.size() == 0) {
            Utils.Escriure("ELECTRODOMESTICS channel.appliances.size() == 0");
            channelAppliances =  new HashMap<String, String>();
            isChannelAppliancesLoaded = true;
            checkServerAccess(channel);
        } else {

            numOfAppliance = 0;

            channelAppliances = new HashMap<String, String>();
            for (int electrodomestic : channel.appliances) {
                channelAppliances.put("" + electrodomestic, "" + electrodomestic);
            }

            isChannelAppliancesLoaded = true;
            checkServerAccess(channel);


        }
    }

    /**
     * Called by both loaders, possibly from different threads. It does nothing until both flags
     * are true, then builds the adapter on the UI thread. Each loader sets its flag before this
     * call, and the lock makes the second loader to get here see the first one's flag.
     */
    private synchronized void checkServerAccess(final Channel channel) {

        Utils.Escriure("ELECTRODOMESTICS checkServerAccess: isBuildingAppliancesLoaded:"+isBuildingAppliancesLoaded+" -- isChannelAppliancesLoaded:"+isChannelAppliancesLoaded);


        if (isBuildingAppliancesLoaded && isChannelAppliancesLoaded) {
            // Cleared so that the other loader does not build the grid again.
            isBuildingAppliancesLoaded = false;
            runOnUiThreadIfAdded(new Runnable() {
                public void run() {

                    closeLoading();

                    // A new adapter is built each time, so selections from an earlier grid are not
                    // kept.
                    adapter = new Adapter_Appliance(getActivity(), BuildingAppliance, channelAppliances);
                    gridView.setAdapter(adapter);
                }
            });
        }
    }

    /**
     * Guarda al servidor els electrodomestics seleccionats per al canal i tanca el fragment si tot va bé.
     */

    private void saveChannel() {

        openLoading();

        // The selection comes from the adapter. A null selection becomes an empty list, which
        // unlinks every appliance from the channel.
        final ArrayList<Appliance> aelegits_final = adapter.seleccionats;

        ArrayList<Integer> electrodomestics_elegits = new ArrayList<Integer>();
        if (aelegits_final != null) {
            for (Appliance electro : aelegits_final) {
                electrodomestics_elegits.add(electro.applianceId);
            }
        }
        // Written to the channel before the request and kept if the request fails.
        channel.appliances = electrodomestics_elegits;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Building buildingSelected = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
                if(buildingSelected!=null) {
                    DeviceController.updateChannel(buildingSelected.getBuildingID_String(), channel, new DeviceController.IResposta_updateChannel() {
                        @Override
                        public void onSuccess(final Channel new_channel) {
                            Utils.Escriure("saveChannel onSuccess ");

                            if (new_channel != null) {
                                channel = new_channel;
                            }

                            runOnUiThreadIfAdded(new Runnable() {
                                @Override
                                public void run() {
                                    closeLoading();

                                    if (mFMD_Listener != null) {
                                        // false marks an appliance change. The fragment then closes.
                                        mFMD_Listener.updateChannel(channel.channel_id, false);
                                    }
                                    MyDissmis();
                                }
                            });
                        }

                        @Override
                        public void onFailure(final ResponseServices responseServices) {
                            Utils.Escriure("saveChannel error: xx " + responseServices.toString());

                            runOnUiThreadIfAdded(new Runnable() {
                                @Override
                                public void run() {
                                    closeLoading();
                                    Utils.mostrarOneButton_Error(getActivity(), responseServices);
                                }
                            });
                        }
                    });
                } else {
                    // With no selected building nothing is sent, and the overlay is closed here.
                    runOnUiThreadIfAdded(new Runnable() {
                        @Override
                        public void run() {
                            closeLoading();
                        }
                    });
                }
            }
        }).start();
    }

    //Interficie de listener que rep l'avís quan s'ha actualitzat un canal
    interface FragmentApplianceChannel_CustomEvent {
        /**
         * isUpdateMode is true after a description save and false after an appliance save.
         */
        void updateChannel(int channel_id, boolean isUpdateMode);
    }
}
