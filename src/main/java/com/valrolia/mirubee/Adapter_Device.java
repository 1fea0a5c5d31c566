/*
 * Fills a list with one row per device: an icon from its device type, its description or sid, the
 * phase text with firmware, and a status dot. The first time a position is drawn, and whenever a
 * recycled row shows another device, getView starts a thread. That thread asks DeviceController
 * for the status at once and then every 5 seconds. Results come back through onSuccess, which
 * colours the dot on the UI thread; onFailure leaves the dot as it was. Tapping a row passes its
 * device and position to openMedidorDetalle.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;
import com.valrolia.model.Device;
import com.valrolia.model.DeviceType;

import java.util.ArrayList;

public class Adapter_Device extends BaseAdapter implements DeviceController.IResposta_DeviceStatus {
    private Context context;
    ArrayList<Device> DeviceAll;
    private CustomListAdapter_Device_CustomEvent mListener;
    private LayoutInflater inflater;
    private Resources RG;
    /**
     * One flag per position, set once polling for that position has started. A recycled row that
     * still shows another device starts a new polling thread for the device it now shows.
     */
    Boolean[] stat;

    /**
     * Each polling thread reads IsFragmentVisible after every sleep, so returning false stops all
     * of them. openMedidorDetalle receives a tapped row's device and position.
     */
    interface CustomListAdapter_Device_CustomEvent {
        boolean IsFragmentVisible();

        void openMedidorDetalle(Device device, int pos);
    }

    public void setCustomEventListener(CustomListAdapter_Device_CustomEvent eventListener) {
        this.mListener = eventListener;
    }

    /**
     * Keeps the devices list by reference. stat starts with one false flag per device present now
     * and is enlarged in getView.
     */
    public Adapter_Device(Context context, Resources RG, ArrayList<Device> devices) {
        this.context = context;
        this.DeviceAll = devices;
        this.RG = RG;
        this.stat = new Boolean[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            this.stat[i] = false;
        }
    }

    @Override
    public int getCount() {
        return this.DeviceAll.size();
    }

    @Override
    public Object getItem(int position) {
        return this.DeviceAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View convertView2;
        if (parent == null) {
            return null;
        }
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            convertView2 = this.inflater.inflate(R.layout.item_device, parent, false);
        } else {
            convertView2 = convertView;
        }
        if (this.RG.getString(R.string.settings_language).equalsIgnoreCase("ar")) {
            convertView2.findViewById(R.id.fletxa).setVisibility(View.GONE);
            convertView2.findViewById(R.id.fletxa_left).setVisibility(View.VISIBLE);
        }
        TextView nom = (TextView) convertView2.findViewById(R.id.device_sid);
        TextView detalls = (TextView) convertView2.findViewById(R.id.detalls);
        final Device device = this.DeviceAll.get(position);
        // The list grew: enlarge the "status requested" flags, keeping the old ones
        if (position >= this.stat.length) {
            // Example: with 4 flags and 6 devices, drawing position 4 yields 6 flags, with 0 to 3
            // copied and 4 and 5 set to false.
            Boolean[] resposta = new Boolean[this.DeviceAll.size()];
            for (int i = 0; i < this.DeviceAll.size(); i++) {
                if (i < this.stat.length) {
                    resposta[i] = this.stat[i];
                } else {
                    resposta[i] = false;
                }
            }
            this.stat = resposta;
        }
        // The dot keeps its layout id, so a recycled row still finds it. Its tag is the device
        // whose status it shows.
        final View estat = convertView2.findViewById(R.id.estat);
        // The tag is compared by identity. A row rebound to another device starts a new polling
        // thread. The thread for the old device ends after its next sleep, when it sees the
        // changed tag.
        if (!this.stat[position] || estat.getTag() != device) {
            estat.setTag(device);
            updateStat(device, estat);
            this.stat[position] = true;
        }
        TextView fonticona = (TextView) convertView2.findViewById(R.id.icona);
        // An unknown meter_type_id hides the icon with INVISIBLE, so the icon keeps its space in
        // the layout.
        DeviceType deviceType = SingletonMirubee.getInstance().getDeviceTypeById(device.meter_type_id);
        if (deviceType != null) {
            fonticona.setText(deviceType.icon_char);
        } else {
            fonticona.setVisibility(View.INVISIBLE);
        }
        // The literal text "null" counts as no description, as do null and empty, and the sid is
        // shown instead.
        if (device.descriptionDevice == null || device.descriptionDevice.equals("") || device.descriptionDevice.equals("null")) {
            nom.setText(device.sid);
        } else {
            nom.setText(device.descriptionDevice);
        }
        // getPhaseDescription supplies the phase text, and String_Detalls joins it with the
        // firmware.
        detalls.setText(String_Detalls(device.getPhaseDescription(this.context), device.fw));
        convertView2.setFocusable(false);
        convertView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Adapter_Device.this.mListener != null) {
                    Adapter_Device.this.mListener.openMedidorDetalle(device, position);
                }
            }
        });
        return convertView2;
    }

    /**
     * The first check runs at once, then one every 5 s until the sleep is interrupted, the
     * listener is unset, IsFragmentVisible returns false, or the row shows another device. Results
     * come back through onSuccess with the same view.
     */
    private void updateStat(final Device device, final View estat) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This first request is made before any listener or visibility check, so it runs
                // even when no listener is set.
                DeviceController.getDeviceStatus(device, estat, Adapter_Device.this);
                boolean polling = true;
                // Poll every 5 seconds while the hosting fragment is visible
                while (polling) {
                    try {
                        // The catch takes any Exception, so an interrupt during the sleep ends the
                        // loop with no further request.
                        Thread.sleep(5000L);
                    } catch (Exception e) {
                        polling = false;
                    }
                    if (polling) {
                        if (Adapter_Device.this.mListener == null) {
                            polling = false;
                        } else {
                            polling = Adapter_Device.this.mListener.IsFragmentVisible() && estat.getTag() == device;
                        }
                        if (polling) {
                            DeviceController.getDeviceStatus(device, estat, Adapter_Device.this);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Example: "D" with firmware "3" gives "D | fw: 3"; an empty firmware gives "D" alone. The
     * firmware must not be null, as equals is called on it.
     */
    private static String String_Detalls(String Descripcio, String input) {
        if (input.equals("")) {
            return Descripcio;
        }
        return Descripcio + " | fw: " + input;
    }

    /**
     * May run off the UI thread, so the drawable change is posted to the dot's own thread. true
     * gives green, false gives red.
     */
    @Override
    public void onSuccess(final boolean success, final View estat) {
        estat.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Utils.mySetBackgroundDrawable(estat, Utils.MyGetDrawable(Adapter_Device.this.context, R.drawable.round_shape_green));
                } else {
                    Utils.mySetBackgroundDrawable(estat, Utils.MyGetDrawable(Adapter_Device.this.context, R.drawable.round_shape_red));
                }
            }
        });
    }

    /**
     * A failure leaves the dot with its last colour.
     */
    @Override
    public void onFailure(ResponseServices resposta) {
    }
}
