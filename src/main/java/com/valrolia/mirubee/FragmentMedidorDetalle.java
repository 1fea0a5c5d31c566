/*
 * Shows the detail page of one meter inside a pager and lets the user rename it, delete it,
 * reconfigure its WiFi, calibrate it, check its three-phase setup and update its firmware.
 * newInstance packs the device and its pager position into the argument bundle, onCreate unpacks
 * them, and onCreateView builds the views, starts the worker threads and adds one FragmentChannel
 * child per channel. Network answers come back on worker threads through the DeviceController and
 * BuildingController callbacks and are moved to the UI thread before touching views. Most of these
 * paths check isAdded first. Child channel fragments report back through the implemented channel
 * interfaces. Moving to the neighbouring meter is left to the host through
 * CustomFragmentMedidorDetalle_CustomEvent.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.controller.DeviceController;
import com.valrolia.customViews.LockableScrollView;
import com.valrolia.model.Building;
import com.valrolia.model.Channel;
import com.valrolia.model.Device;
import com.valrolia.model.DeviceType;

import java.util.ArrayList;

/**
 * Use the {@link FragmentMedidorDetalle#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentMedidorDetalle extends NewMainFragment implements DeviceController.IResposta_DeviceStatus, FragmentChannel.FragmentChannel_CustomEvent, FragmentApplianceChannel.FragmentApplianceChannel_CustomEvent {
    /**
     * Bundle keys that newInstance writes and onCreate reads, so both must use the same constants.
     */
    private static final String ARG_DEVICE = "D";
    private static final String ARG_FIRST = "F";
    private static final String ARG_LAST = "L";

    /**
     * Child channel fragments in the same order as device.channels. The list stays null until
     * onCreateView runs, which is why updateChannel checks it.
     */
    private ArrayList<FragmentChannel> lstFragmentChannel;
    private Device device;
    /**
     * Whether this page is the first or last in the pager. When true, the left or right arrow is
     * hidden and gets no listener.
     */
    private boolean first;
    private boolean last;

    private TextView device_sid;

    /**
     * Firmware update banner. It starts invisible and refreshFWstatus may show it later.
     */
    private LinearLayout rl_alerta;

    /**
     * Set by the host holding the pager. It may be null, so the arrow clicks check it before
     * calling.
     */
    private CustomFragmentMedidorDetalle_CustomEvent mFMD_Listener;


    /**
     * Lets the host move the pager to the previous or next meter page when an arrow is tapped.
     */
    interface CustomFragmentMedidorDetalle_CustomEvent {
        void GO_Left();
        void GO_Right();
    }

    public void setCustomEventListener(CustomFragmentMedidorDetalle_CustomEvent eventListener) {
        mFMD_Listener = eventListener;
    }

    private LockableScrollView scroll_medidor_detalle;

    /**
     * Example: newInstance(d, true, false) gives a page with no left arrow and a working right
     * arrow. The device travels as a Parcelable, so the page holds its own unpacked Device object.
     */
    public static FragmentMedidorDetalle newInstance(Device device, boolean first, boolean last) {
        FragmentMedidorDetalle fragment = new FragmentMedidorDetalle();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);

        args.putBoolean(ARG_FIRST, first);
        args.putBoolean(ARG_LAST, last);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this constructor and restores only the arguments, so all
     * state has to come from the bundle set in newInstance.
     */
    public FragmentMedidorDetalle() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView dereferences device without a check, so this fragment must be created
        // through newInstance.
        if (getArguments() != null) {
            device = getArguments().getParcelable(ARG_DEVICE);
            first = getArguments().getBoolean(ARG_FIRST);
            last = getArguments().getBoolean(ARG_LAST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ( (MirubeeApplication) getActivity().getApplication() ).sendTracker( "Medidor_Detalles" );

        View v = inflater.inflate(R.layout.medidor_detalles, container, false);

        RelativeLayout container_principal = (RelativeLayout) v.findViewById(R.id.container_principal);
        // Replaces the layout's container id with a value from Utils.getNextIdVista and keeps it
        // in the inherited iContainerPrincipalID.
        iContainerPrincipalID = Utils.getNextIdVista();
        container_principal.setId(iContainerPrincipalID);

        TextView reconfigurar_wifi = (TextView) v.findViewById(R.id.reconfigurar_wifi);
        reconfigurar_wifi.setFocusable(false);
        reconfigurar_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current device and its type are stored in the singleton before the
                // installation screen is pushed. The type's WiBeee check picks
                // FragmentInstalacion1b; any other type opens FragmentInstalacion3 with the device
                // sid.
                SingletonMirubee.getInstance().currentDeviceSelected = device;
                SingletonMirubee.getInstance().setDeviceTypeConfiguration( SingletonMirubee.getInstance().getDeviceTypeById(device.meter_type_id) );
                if( SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ) {
                    FragmentInstalacion1b fragment = FragmentInstalacion1b.newInstance( true );
                    mListener.afegirFragment( fragment );
                } else {
                    FragmentInstalacion3 fragment = FragmentInstalacion3.newInstance(device.sid, true);
                    mListener.afegirFragment(fragment);
                }
            }
        });

        // The three-phase links are wired only when meter_type_id is set, the type is known and
        // phase_order is true. Each of the other three branches hides all four views with
        // INVISIBLE, which keeps their space in the layout.
        TextView configuracion_trifasica_titulo = (TextView) v.findViewById(R.id.configuracion_trifasica_titulo);
        TextView iconaTri = (TextView) v.findViewById(R.id.iconaTri);
        TextView comprovacionTri = (TextView) v.findViewById(R.id.comprovacionTri);
        TextView comprovacion_configuracion_trifasica_titulo = (TextView) v.findViewById(R.id.comprovacion_configuracion_trifasica_titulo);
        if( device.meter_type_id != null ) {
            Utils.Escriure("medidor top conf, device.meter_type_id != null");
            DeviceType deviceType = SingletonMirubee.getInstance().getDeviceTypeById(device.meter_type_id);
            if (deviceType != null) {
                Utils.Escriure("medidor top conf, deviceType != null");
                if( deviceType.phase_order ) {
                    Utils.Escriure("medidor top conf, deviceType.phase_order");
                    configuracion_trifasica_titulo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Asks the device at its IP for a three-phase id. A non-empty id opens
                            // automatic configuration for that IP. A null or empty id shows the
                            // instructions in an error dialog instead.
                            String idDevice = WifiConfigurationUtilities.getMiruboxTriIdDevice(device.ip);
                            if ((idDevice != null) && (idDevice.length() > 0)) {
                                ConfiguracionAutomatica fragment = ConfiguracionAutomatica.newInstance(device.ip);
                                if (mListener != null) {
                                    mListener.afegirFragment(fragment);
                                }
                            } else {
                                Utils.mostrarOneButtonText(getActivity(), getResources().getString(R.string.errorTitle), getResources().getString(R.string.txt_configuracion_automatica_instrucciones));
                            }
                        }
                    });
                    comprovacion_configuracion_trifasica_titulo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Concatenating with "" turns the building and meter ids into strings
                            // for the portal URL.
                            openWebView_ComprovacioTrifasica("" + device.building_id, "" + device.meter_id);
                        }
                    });
                } else {
                    Utils.Escriure("medidor top conf, !deviceType.phase_order");
                    configuracion_trifasica_titulo.setVisibility(View.INVISIBLE);
                    iconaTri.setVisibility(View.INVISIBLE);
                    comprovacionTri.setVisibility(View.INVISIBLE);
                    comprovacion_configuracion_trifasica_titulo.setVisibility(View.INVISIBLE);
                }
            } else {
                Utils.Escriure("medidor top conf, deviceType is null");
                configuracion_trifasica_titulo.setVisibility(View.INVISIBLE);
                iconaTri.setVisibility(View.INVISIBLE);
                comprovacionTri.setVisibility(View.INVISIBLE);
                comprovacion_configuracion_trifasica_titulo.setVisibility(View.INVISIBLE);
            }
        } else {
            Utils.Escriure("medidor top conf, device.meter_type_id is null");
            configuracion_trifasica_titulo.setVisibility(View.INVISIBLE);
            iconaTri.setVisibility(View.INVISIBLE);
            comprovacionTri.setVisibility(View.INVISIBLE);
            comprovacion_configuracion_trifasica_titulo.setVisibility(View.INVISIBLE);
        }


        // The calibration link follows the same rule as the three-phase section, but it is gated
        // on the type's calibration flag. A missing type id, an unknown type or a false flag all
        // hide it.
        TextView calibrar_medidor = (TextView) v.findViewById(R.id.calibrar_medidor);
        if( device.meter_type_id != null ) {
            DeviceType deviceType = SingletonMirubee.getInstance().getDeviceTypeById(device.meter_type_id);
            if( deviceType != null ) {
                if( deviceType.calibration ) {
                    calibrar_medidor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the meter's own web interface in the browser
                            String url = "http://" + device.ip +  "/en/loginRedirect.html?user=admin&pwd=DEVICE_PASSWORD?";
                            // ACTION_VIEW hands the http URL to whichever app on the device
                            // handles it, usually a browser.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    });
                } else {
                    calibrar_medidor.setVisibility(View.INVISIBLE);
                }
            } else {
                calibrar_medidor.setVisibility(View.INVISIBLE);
            }
        } else {
            calibrar_medidor.setVisibility(View.INVISIBLE);
        }

        // The banner is hidden and its click listener is attached before refreshFWstatus runs,
        // because that call's callback may make the banner visible from another thread.
        rl_alerta = (LinearLayout) v.findViewById(R.id.rl_alerta);
        rl_alerta.setVisibility(View.INVISIBLE);
        rl_alerta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deviceToUpdate is put into the singleton before UpdateFirmware is pushed.
                SingletonMirubee.getInstance().deviceToUpdate = device;

                UpdateFirmware fragment = UpdateFirmware.newInstance();
                if (mListener != null) {
                    mListener.afegirFragment(fragment);
                }
            }
        });
        refreshFWstatus();


        scroll_medidor_detalle = (LockableScrollView) v.findViewById(R.id.scroll_medidor_detalle);

        TextView tittle = (TextView) v.findViewById(R.id.tittle);
        tittle.setText(getString(R.string.meterTitle));

        // The status dot gets a fresh id and stays invisible until the first answer reaches
        // onSuccess. That answer arrives with this same view passed back.
        final View estat = v.findViewById(R.id.estat);
        estat.setId(Utils.getNextIdVista());
        estat.setVisibility(View.INVISIBLE);

        // Inside the Runnable, this would mean the Runnable, so the fragment is captured here for
        // the status callback and the visibility check.
        final FragmentMedidorDetalle me = this;

        // The pencil opens a rename dialog. It is prefilled with the current description unless
        // that is null, empty or the text "null".
        View llapis = v.findViewById(R.id.llapis);
        llapis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("");
                alert.setMessage(getString(R.string.meterNameInstructions));

                final EditText input = new EditText(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                alert.setView(input);

                if (device.descriptionDevice != null && !device.descriptionDevice.equals("") && !device.descriptionDevice.equals("null")) {
                    input.setText(device.descriptionDevice);
                }
                alert.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        // The typed text is passed on as is, even when it is empty.
                        NouNomDispositiu(value);
                        dialog.cancel();
                    }
                });

                alert.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });

        // Polls the device status every 5 seconds while the fragment is visible
        Thread t = new Thread( new Runnable() {
            @Override
            public void run() {
                // The first request goes out at once. Each later round sleeps first and then
                // checks IsVisible, so a hidden page sends no further request. An interrupt during
                // sleep also ends the loop. The thread keeps device, estat and the fragment
                // referenced until it exits.
                DeviceController.getDeviceStatus(device, estat, me);
                boolean cancel = false;
                while (!cancel) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        cancel = true;
                    }

                    if (cancel == false) {
                        cancel = !me.IsVisible;
                    }

                    if (cancel == false) {
                        DeviceController.getDeviceStatus(device, estat, me);
                    }
                }
            }
        });
        t.start();

        TextView icona = (TextView) v.findViewById(R.id.icona);
        // The type's icon_char is drawn as text in the icon view. With no known type the icon is
        // hidden.
        DeviceType deviceType = SingletonMirubee.getInstance().getDeviceTypeById(device.meter_type_id);
        if (deviceType != null) {
            icona.setText(deviceType.icon_char);
        } else {
            icona.setVisibility(View.INVISIBLE);
        }

        ImageView fletxa_left = (ImageView) v.findViewById( R.id.fletxa_left );
        if (first == true) {
            fletxa_left.setVisibility(View.INVISIBLE);
        } else {
            fletxa_left.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        Utils.Escriure( "GO_PAGER_ LEFT" );
                        if (mFMD_Listener != null) {
                            mFMD_Listener.GO_Left();
                        }
                }
            });
        }

        // In Arabic, -1 is RelativeLayout.TRUE for addRule. The params are changed before the view
        // is attached, so the rule applies on the first layout.
        if ( getResources().getString( R.string.settings_language ).equalsIgnoreCase("ar") ) {
            // align the left arrow to the parent's left edge
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fletxa_left.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        }

        ImageView fletxa_right = (ImageView) v.findViewById( R.id.fletxa_right );
        if (last == true) {
            fletxa_right.setVisibility(View.INVISIBLE);
        } else {
            fletxa_right.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.Escriure( "GO_PAGER_ RIGHT" );
                    if (mFMD_Listener != null) {
                        mFMD_Listener.GO_Right();
                    }
                }
            });
        }

        // Shows the description when it is set, otherwise the sid; see update_TextView_Sid.
        device_sid = (TextView) v.findViewById(R.id.device_sid);
        update_TextView_Sid();

        TextView detalls = (TextView) v.findViewById(R.id.detalls);
        // Example: phases "P" and firmware "7" give "P | fw: 7". An empty firmware string gives
        // just "P".
        detalls.setText( String_Detalls(device.getPhaseDescription(getActivity()), device.fw) );

        Utils.Escriure( "Device.channels.size: " + device.channels.size() );
        LinearLayout llista_ln = (LinearLayout) v.findViewById(R.id.llista_ln);
        // The fresh id must be set before the transaction, because each child is added into the
        // container with this id.
        int llista_ln_id = Utils.getNextIdVista();
        llista_ln.setId(llista_ln_id);

        // The channel rows are this page's own fragments, so they go when the pager removes it.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        lstFragmentChannel = new ArrayList<FragmentChannel>();

        // Each channel gets its own fragment tagged "fc0", "fc1" and so on, with this page as its
        // listener. Its scroll, loading and open events therefore come back here. A single commit
        // adds them all.
        for( int i=0; i<device.channels.size(); i++ ) {
            FragmentChannel fragment = FragmentChannel.newInstance( device.channels.get(i));
            fragment.setCustomEventListener( this );
            fragmentTransaction.add( llista_ln_id, fragment, "fc" + i );
            lstFragmentChannel.add( fragment );
        }

        fragmentTransaction.commit();


        // Deleting always goes through the confirmation dialog first.
        RelativeLayout eliminar_medidor = (RelativeLayout) v.findViewById( R.id.eliminar_medidor );
        eliminar_medidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirma_Delete_Mediador();
            }
        });

        // The empty listener makes the root clickable. Taps on empty areas stop here instead of
        // reaching views beneath this page.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return v;
    }

    /**
     * Builds a portal login URL from the session token, with a page_redirect to the meter's
     * check_installation page. For example, building "12" and meter "34" give the path
     * /buildings/12/meters/34/check_installation. The page opens in a web view fragment titled
     * with the meter title.
     */
    private void openWebView_ComprovacioTrifasica(String idEdifici, String idDispositiu){
        String urlEdifici = "https://app.meterportal.example/portal_front/index.php/login/redirect/authorization_token/" + SingletonMirubee.getInstance().tockenSession();
        urlEdifici += "?page_redirect=/buildings/" + idEdifici;
        urlEdifici += "/meters/" + idDispositiu;
        urlEdifici += "/check_installation&params=no_header";

        Utils.Escriure( "openWebView_ComprovacioTrifasica building: " + idEdifici + " meter: " + idDispositiu);
        Fragment_Web_View fragment = Fragment_Web_View.newInstance(urlEdifici, getString(R.string.meterTitle));
        if (mListener != null) {
            mListener.afegirFragment(fragment);
        }
    }

    /**
     * Falls back to the sid when the description is null, empty or the literal text "null". The
     * rename dialog uses the same three checks.
     */
    private void update_TextView_Sid() {
        if (device.descriptionDevice != null && !device.descriptionDevice.equals("") && !device.descriptionDevice.equals("null")) {
            device_sid.setText(device.descriptionDevice);
        } else {
            device_sid.setText(device.sid);
        }
    }


    /**
     * Renames the meter on the server. Nothing happens without a selected building. The new name
     * is written into device before the request because the request sends device itself. The label
     * is refreshed only after the answer arrives.
     */
    private void NouNomDispositiu(String nouNomDispositiu) {

        Building building = SingletonMirubee.getInstance().getBuildingSelected( getActivity() );
        if (building==null) return;
        String idEdifici = building.getBuildingID_String();

        final String oldNomDispositiu = device.descriptionDevice;
        device.descriptionDevice = nouNomDispositiu;

        // Taken now, so the answer reaches the UI thread even after the user left this page.
        final Activity activity = getActivity();
        Thread buildingUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                BuildingController.updateDeviceForBuilding(idEdifici, device, new BuildingController.IResposta_updateDeviceForBuilding() {
                    @Override
                    public void onSuccess( Device d) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return; // the screen was left before the answer came
                                update_TextView_Sid();
                            }
                        });
                    }

                    @Override
                    public void onFailure( final ResponseServices error) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The old name is restored before the isAdded check, so the device
                                // object is reverted even if the page is already gone.
                                device.descriptionDevice = oldNomDispositiu;
                                if (!isAdded()) return;
                                update_TextView_Sid();
                                Utils.mostrarOneButton_Error(getActivity(), error);
                            }
                        });
                    }
                });
            }
        });
        buildingUpdate.start();
    }

    /**
     * Status answer from DeviceController.getDeviceStatus, which the polling thread starts. post
     * puts the view work on the UI thread, and isAdded skips it once the page is detached. Green
     * means true and red means false.
     */
    @Override
    public void onSuccess(boolean status, final View estat) {
        estat.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                estat.setVisibility(View.VISIBLE);
                if (status == true) {
                    Utils.mySetBackgroundDrawable(estat, Utils.MyGetDrawable( getActivity(), R.drawable.round_shape_green));
                } else {
                    Utils.mySetBackgroundDrawable(estat, Utils.MyGetDrawable( getActivity(), R.drawable.round_shape_red));
                }
            }
        });
    }

    /**
     * Fetches device info on a worker thread. The banner is shown only when both fw and
     * last_fw_url are non-empty and not "null". Nothing here hides the banner again, and a failure
     * is only logged.
     */
    public void refreshFWstatus() {
        if(device!=null){
            Thread t = new Thread( new Runnable() {

                @Override
                public void run() {
                    DeviceController.getDeviceInfo(device, new DeviceController.IResposta_Device() {
                        @Override
                        public void onSuccess( Device d ) {
                            if(d.fw != null && !d.fw.equals("") && !d.fw.equals("null")){
                                if(d.last_fw_url != null && !d.last_fw_url.equals("") &&!d.last_fw_url.equals("null")){
                                    Utils.Escriure( "refreshFWstatus: d.fw: " + d.fw + " d.last_fw_url: " + d.last_fw_url );
                                    runOnUiThreadIfAdded( new Runnable() {
                                        @Override
                                        public void run() {
                                            rl_alerta.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure( ResponseServices serv ) {
                            Utils.Escriure( "Error." );
                        }
                    });
                }
            });
            t.start();
        }
    }

    /**
     * A failed status request changes nothing, so the dot keeps its last colour or stays
     * invisible.
     */
    @Override
    public void onFailure(ResponseServices service) {
    }


    /**
     * Called by a child channel fragment. This class only ever disables scrolling; it never turns
     * it back on.
     */
    @Override
    public void block_scroll() {
        scroll_medidor_detalle.setScrollingEnabled(false);
    }


    @Override
    public void openWaitBar() {
        openLoading();
    }

    @Override
    public void closeWaitBar() {
        closeLoading();
    }

    /**
     * Refreshes every child whose channel id matches. A true flag refreshes its name and a false
     * flag refreshes its appliance icon. Children added before this call are the only ones
     * searched.
     */
    @Override
    public void updateChannel(int channel_id, boolean update_device_name) {
        Utils.Escriure( "openChannel_XX: updateChannel .id: " + channel_id );
        if( lstFragmentChannel != null ) {
            for( FragmentChannel f : lstFragmentChannel ) {
                if( f.getChannelId() == channel_id ) {
                    if (update_device_name) {
                        f.updateChannelName();
                    } else {
                        f.updateIconAppliance();
                    }
                }
            }
        }
    }


    /**
     * The building id is passed as a string. The new fragment's listener is this page, so its
     * updateChannel calls return here to refresh the matching row.
     */
    @Override
    public void openChannel(Channel channel) {
        Utils.Escriure( "openChannel_XX: chanell.id: " + channel.channel_id );

        FragmentApplianceChannel fragment = FragmentApplianceChannel.newInstance(channel, "" + device.building_id);
        fragment.setCustomEventListener( this );
        mListener.afegirFragment( fragment );
    }

    /**
     * Because the dialog is not cancelable, back and outside taps do not close it. Only "yes"
     * deletes, and "no" just closes it.
     */
    private void confirma_Delete_Mediador() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( getActivity() );
        builder.setMessage( getString(R.string.seguro_eliminar_feed));
        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteConfirmat();
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        android.app.AlertDialog deleteConfirmation = builder.show();
        deleteConfirmation.show();
    }

    /**
     * Deletes the meter on the server from a worker thread. On success the meter is removed from
     * the selected building's meters in the singleton even if the page is gone. Only an attached
     * page then switches to the meters list. A failure shows an error only while the page is
     * attached.
     */
    private void deleteConfirmat() {
        // Taken now, so the meter leaves the list even after the user left this page.
        final Activity activity = getActivity();
        Thread t = new Thread( new Runnable() {
            @Override
            public void run() {
                BuildingController.deleteDeviceForBuilding( SingletonMirubee.getInstance().getBuildingSelected(getActivity()).getBuildingID_String(), device, new BuildingController.IResposta_deleteDeviceForBuilding() {
                    @Override
                    public void onSuccess_BC() {
                        activity.runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                SingletonMirubee.getInstance().getBuildingSelected(activity).meters.remove(device);
                                if (!isAdded()) return;
                                FragmentMedidores fragment = FragmentMedidores.newInstance();
                                mListener.canviFragment(fragment);
                            }
                        });
                    }

                    @Override
                    public void onFailure_BC(final ResponseServices error) {
                        activity.runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                Utils.mostrarOneButton_Error(getActivity(), error);
                            }
                        });
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Joins the phase text with the firmware version, adding the " | fw: " part only when the
     * version is not empty.
     */
    private static String String_Detalls(String phases, String fw_version) {
        if (fw_version.equals("")) {
            return phases;
        } else {
            return phases + " | fw: " + fw_version;
        }
    }

}
