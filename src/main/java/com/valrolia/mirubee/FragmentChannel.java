/*
 * Shows one channel as a list row. The main-connection channel gets a fixed label, a star and no
 * click handlers. Any other channel shows "CH n -" with its bracketed description, an icon for its
 * first appliance fetched from the server, and a marker when it has more than one appliance.
 * Clicking the description opens an inline editor whose save button sends the new text on a worker
 * thread, while the listener's wait bar stays open. Clicking the row asks the listener to open the
 * channel, and every server callback checks getActivity and isAdded before touching views.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;
import com.valrolia.model.ApplianceType;
import com.valrolia.model.Building;
import com.valrolia.model.Channel;

/**
 * Fragment per mostrar un canal. En aquest fragment es defineix com es reparteixen els click: el client pot clicar
 * sobre el canal per obrir-lo o bé clicar sobre el text de descripció per editar-la.
 * <p/>
 * En clicar al canal s'avisa al listener perquè obri el canal.
 * <p/>
 * ----> Actualitzar descripció del canal: El metode es el saveChannelDescription, que guarda la descripció al servidor
 * i actualitza el nom del canal
 */
public class FragmentChannel extends Fragment {

    /**
     * Read from the arguments under key "C" in onCreate, and replaced by the server's copy after a
     * successful description save, so it may differ from the object given to newInstance.
     */
    private Channel channel;
    private TextView descripcio;
    private RelativeLayout rl_guardar;
    private TextView guardar;
    private EditText descripcio_edit;
    private TextView icon_electrodomestic;
    private TextView icon_electrodomestic_more;
    /**
     * May be null; every call through it is guarded, so without a listener row clicks and the wait
     * bar do nothing.
     */
    private FragmentChannel_CustomEvent mListener;

    public void setCustomEventListener(FragmentChannel_CustomEvent mListener) {
        this.mListener = mListener;
    }

    /**
     * The channel travels in the arguments Bundle so it can be read back in onCreate under the
     * same key "C"; onCreateView needs it set, since it reads channel.main_connection first.
     */
    public static FragmentChannel newInstance(Channel channel) {
        FragmentChannel fragment = new FragmentChannel();
        Bundle args = new Bundle();
        args.putParcelable("C", channel);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments()!=null) {
            channel = getArguments().getParcelable("C");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_channel, container, false);

        TextView estrella = (TextView) view.findViewById(R.id.estrella);
        icon_electrodomestic = (TextView) view.findViewById(R.id.icon_electrodomestic);
        icon_electrodomestic_more = (TextView) view.findViewById(R.id.icon_electrodomestic_more);
        ImageView fletxa = (ImageView) view.findViewById(R.id.fletxa);
        TextView channel_text = (TextView) view.findViewById(R.id.channel);
        descripcio = (TextView) view.findViewById(R.id.descripcio);
        rl_guardar = (RelativeLayout) view.findViewById(R.id.rl_guardar);
        guardar = (TextView) view.findViewById(R.id.guardar);
        descripcio_edit = (EditText) view.findViewById(R.id.descripcio_edit);


        // Main connection: the right panel, arrow and appliance icon are hidden and the
        // description shows the general label in lower case. No listeners are set in this branch,
        // so the row neither opens nor edits.
        if (channel.main_connection) {
            RelativeLayout rl_right = (RelativeLayout) view.findViewById(R.id.rl_right);
            rl_right.setVisibility(View.GONE);

            descripcio.setVisibility(View.VISIBLE);
            fletxa.setVisibility(View.GONE);
            icon_electrodomestic.setVisibility(View.GONE);


            String cadena = "CH " + channel.channel_id + " -";
            channel_text.setText(cadena);
            descripcio.setText(getString(R.string.opcion_general).toLowerCase());
            descripcio.setTextColor(getResources().getColor(R.color.Text));

        } else {

            // The star is kept visible only in the main-connection branch.
            estrella.setVisibility(View.GONE);

            String cadena = "CH " + channel.channel_id + " -";
            channel_text.setText(cadena);

            updateChannelName();
            updateIconAppliance();


            // Tapping the description shows the rl_guardar panel, focuses the edit field and asks
            // for the soft keyboard with SHOW_IMPLICIT.
            descripcio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    rl_guardar.setVisibility(View.VISIBLE);
                    descripcio_edit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(descripcio_edit, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            // The panel is hidden at once, while the label itself is refreshed later by the save
            // callbacks.
            guardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String new_descripcio = descripcio_edit.getText().toString();
                    saveChannelDescription(new_descripcio);
                    rl_guardar.setVisibility(View.GONE);
                }
            });


            view.setFocusable(false);
            // Only non-main channels get this row click, which hands the held channel to the
            // listener to open it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.openChannel(channel);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Returns the id of the channel currently held, which may be the server's copy after a save.
     */
    public int getChannelId() {
        return channel.channel_id;
    }

    /**
     * Treats null, empty and the literal text "null" as no description. Then the label shows the
     * bracketed placeholder string and the edit field keeps whatever text it had. Example:
     * "Kitchen" gives the label "[Kitchen]" and puts "Kitchen" in the edit field.
     */
    public void updateChannelName() {

        if (channel.descriptionChannel != null && !channel.descriptionChannel.equals("") && !channel.descriptionChannel.equals("null")) {
            descripcio.setText(String_Descripcio(channel.descriptionChannel));
            descripcio_edit.setText(channel.descriptionChannel);
        } else {
            descripcio.setText(String_Descripcio(getString(R.string.description)));
        }
    }

    /**
     * Only the first appliance id is looked up. A second one only turns on the "more" marker.
     * Example: appliances [4, 9] fetch the icon for 4 with mostrarPunts true. The main icon stays
     * invisible until the answer arrives, and an empty list hides both icons.
     */
    public void updateIconAppliance() {
        if (channel.appliances.size() > 0) {
            int applianceId = channel.appliances.get(0);
            icon_electrodomestic.setVisibility(View.INVISIBLE);

            boolean mostrarPunts = false;
            if (channel.appliances.size() > 1) {
                mostrarPunts = true;
            }
            getIconAppliance(applianceId, mostrarPunts);
        } else {
            icon_electrodomestic_more.setVisibility(View.INVISIBLE);
            icon_electrodomestic.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On a worker thread, asks DeviceController for the type id of one appliance, then maps it
     * through the singleton's applianceTypes on the UI thread. An unknown type hides both icons,
     * while a failed request hides only the main icon and leaves the marker as it was.
     */
    private void getIconAppliance(final int firstApplianceId, final boolean mostrarPunts) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                DeviceController.getAppliancesTypeForChannel(firstApplianceId, new DeviceController.IResposta_AppliancesTypeForChannel() {
                    @Override
                    public void onSuccess(final String applianceTypeId) {

                        Activity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return; // the screen was left before the answer came

                                ApplianceType at = SingletonMirubee.getInstance().applianceTypes.get(applianceTypeId);
                                if (at != null) {
                                    icon_electrodomestic.setVisibility(View.VISIBLE);
                                    icon_electrodomestic.setText(at.icon);
                                    if (mostrarPunts) {
                                        icon_electrodomestic_more.setVisibility(View.VISIBLE);
                                    } else {
                                        icon_electrodomestic_more.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    icon_electrodomestic_more.setVisibility(View.INVISIBLE);
                                    icon_electrodomestic.setVisibility(View.INVISIBLE);
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailure(ResponseServices responseServices) {
                        Activity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                icon_electrodomestic.setVisibility(View.INVISIBLE);
                            }
                        });

                    }

                });

            }
        }).start();
    }

    /**
     * The new text is written into the held channel before the request is sent, so both callbacks
     * render the local value unless the server returns a replacement channel. The wait bar is
     * closed on success, on failure and when no building is selected, but only if the activity
     * still exists and the fragment is added.
     */
    private void saveChannelDescription(final String new_descriptionChannel) {
        Utils.hideKeyboard(getActivity());
        if (mListener != null) {
            mListener.openWaitBar();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Building buildingSelected = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
                if(buildingSelected!=null) {
                    channel.descriptionChannel = new_descriptionChannel;
                    DeviceController.updateChannel(buildingSelected.getBuildingID_String(), channel, new DeviceController.IResposta_updateChannel() {
                        @Override
                        public void onSuccess(Channel new_channel) {
                            Utils.Escriure("saveChannelDescription onSuccess " );
                            if (new_channel != null) {
                                channel = new_channel;
                            }
                            Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    // Shows the server's description when new_channel was
                                    // non-null, otherwise the text set before the request.
                                    descripcio.setText(String_Descripcio(channel.descriptionChannel));
                                    descripcio_edit.setText(channel.descriptionChannel);

                                    if (mListener != null) {
                                        mListener.closeWaitBar();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(final ResponseServices responseServices) {
                            Utils.Escriure("saveChannelDescription error: " + responseServices.toString());
                            Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    // On failure the label still shows the text just typed, since
                                    // it was stored in the channel before the request was sent.
                                    descripcio.setText(String_Descripcio(channel.descriptionChannel));
                                    descripcio_edit.setText(channel.descriptionChannel);

                                    if (mListener != null) {
                                        mListener.closeWaitBar();
                                    }
                                    // Runs after the wait bar is closed, so the error dialog is
                                    // not left under an open wait bar.
                                    Utils.mostrarOneButton_Error(getActivity(), responseServices);
                                }
                            });
                        }
                    });
                } else {
                    // With no selected building nothing is sent, and the wait bar is closed here.
                    Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            if (mListener != null) {
                                mListener.closeWaitBar();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Empty text gives an empty label; anything else is wrapped in brackets, so "Oven" becomes
     * "[Oven]". The argument must be non-null because equals is called on it.
     */
    private static String String_Descripcio(String descripcio) {
        if (descripcio.equals("")) {
            return "";
        } else {
            return "[" + descripcio + "]";
        }
    }

    /**
     * openChannel is called on a row click of a non-main channel, and openWaitBar/closeWaitBar
     * bracket each description save.
     */
    interface FragmentChannel_CustomEvent {
        void openChannel(Channel channel);

        void block_scroll();

        void openWaitBar();

        void closeWaitBar();
    }
}
