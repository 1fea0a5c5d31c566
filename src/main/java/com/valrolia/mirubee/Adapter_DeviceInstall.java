/*
 * Lists device types, each row showing the type's model name and its icon text. It keeps the given
 * list by reference and uses positions as item ids.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrolia.model.DeviceType;

import java.util.ArrayList;

public class Adapter_DeviceInstall extends BaseAdapter {
    ArrayList<DeviceType> ArrDeviceType;
    private Context context;
    private LayoutInflater inflater;
    private Resources RG;

    public Adapter_DeviceInstall(Context context, Resources RG, ArrayList<DeviceType> _ArrDeviceType) {
        this.context = context;
        this.ArrDeviceType = _ArrDeviceType;
        this.RG = RG;
    }

    @Override
    public int getCount() {
        return this.ArrDeviceType.size();
    }

    @Override
    public Object getItem(int position) {
        return this.ArrDeviceType.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null when no parent is given. It inflates item_dispositiu_install only when no
     * recycled row is passed, and it rewrites both texts on every call, so no earlier type's
     * values remain.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        if (parent == null) {
            return null;
        }
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            rowView = this.inflater.inflate(R.layout.item_dispositiu_install, parent, false);
        } else {
            rowView = convertView;
        }
        DeviceType dispositiu = this.ArrDeviceType.get(position);
        ((TextView) rowView.findViewById(R.id.text)).setText(dispositiu.model);
        ((TextView) rowView.findViewById(R.id.icona)).setText(dispositiu.icon_char);
        return rowView;
    }
}
