/*
 * Supplies list rows for a channel picker from a list of plain objects. It reuses a recycled row
 * view when one is passed in and inflates a new one otherwise. getView looks up the row's image
 * and title views but leaves their content as inflated.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomListAdapter_ChannelSelector extends BaseAdapter{
    private Context context;
    ArrayList<Object> lstDataStream;
    private LayoutInflater inflater;

    public CustomListAdapter_ChannelSelector(Context context, ArrayList<Object> lstDataStream) {
        this.context = context;
        this.lstDataStream = lstDataStream;
    }

    @Override
    public int getCount() {
        return lstDataStream.size();
    }

    @Override
    public Object getItem(int position) {
        return lstDataStream.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items shift in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is fetched on the first getView call and kept for later rows.
        if (inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_row_channel, null);

        DeviceImage img = (DeviceImage)convertView.findViewById(R.id.channelImage);
        TextView title = (TextView)convertView.findViewById(R.id.titleChannel);

        return convertView;
    }
}
