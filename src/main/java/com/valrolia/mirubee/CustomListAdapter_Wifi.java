/*
 * Lists scanned Wi-Fi networks, one row per WifiInformation. Each row shows the SSID, the channel,
 * a security label and a signal-strength icon. Utils.getWifiRssi maps the raw RSSI to a level;
 * levels 0 to 5 each select their own icon, and any other value hides the indicator.
 * setSecurityText reads the security value as a numeric code only when the singleton's device type
 * configuration check returns true; otherwise it shows the string as given.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.WifiInformation;

import java.util.ArrayList;

public class CustomListAdapter_Wifi extends BaseAdapter{
    private Context Context;
    ArrayList<WifiInformation> lstWifiConfiguration;
    private LayoutInflater inflater;
    private Resources RG;

    public CustomListAdapter_Wifi(Context context, Resources _RG, ArrayList<WifiInformation> lstWifiConfiguration) {
        Context = context;
        this.lstWifiConfiguration = lstWifiConfiguration;
        this.RG = _RG;
    }

    @Override
    public int getCount() {
        return lstWifiConfiguration.size();
    }

    @Override
    public Object getItem(int position) {
        return lstWifiConfiguration.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_row_wifi, null);

        TextView title = (TextView)convertView.findViewById(R.id.titleWifi);
        TextView channel = (TextView)convertView.findViewById(R.id.channel);
        TextView security = (TextView)convertView.findViewById(R.id.security);
        ImageView indicador = (ImageView)convertView.findViewById(R.id.imgIndicator);

        WifiInformation wifi = lstWifiConfiguration.get(position);
        title.setText(wifi.getSSID());
        // A null channel would produce text ending in "null", but the view is made invisible just
        // below.
        channel.setText(RG.getString(R.string.instalacionChannel) + ": " +wifi.getChannel());
        security.setText(RG.getString(R.string.instalacionSeguridad) + ": " + setSecurityText(wifi.getSecurityType()));

        // INVISIBLE, unlike GONE, keeps the view's space, so row layout stays aligned.
        if(wifi.getChannel() == null){
            channel.setVisibility(View.INVISIBLE);
        }

        // Level 3 shows the s3 icon, while a level of 6 or -1 hides the indicator.
        int num  = Utils.getWifiRssi(wifi.getRSSI());
        if(num == 0){
            indicador.setImageDrawable(RG.getDrawable(R.drawable.icon_wifi_s0));
        }else if(num == 1){
            indicador.setImageDrawable(RG.getDrawable(R.drawable.icon_wifi_s1));
        }else if(num == 2){
            indicador.setImageDrawable(RG.getDrawable(R.drawable.icon_wifi_s2));
        }else if(num == 3){
            indicador.setImageDrawable(RG.getDrawable(R.drawable.icon_wifi_s3));
        }else if(num == 4){
            indicador.setImageDrawable(RG.getDrawable(R.drawable.icon_wifi_s4));
        }else if(num == 5){
            indicador.setImageDrawable(RG.getDrawable(R.drawable.icon_wifi_s5));
        }else{
            indicador.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * For example, "0" gives Open, "6" gives WPA, "11" gives WPA2, and "8" or "14" gives WEP.
     * Integer.parseInt throws NumberFormatException on non-numeric text, and getView does not
     * catch it.
     */
    private String setSecurityText( String security ){

        String resultat = "";

        if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()){
            int securityInt = Integer.parseInt(security);
            if (securityInt == 0) resultat = "Open";
            else if ((securityInt >= 5) && (securityInt <= 7)) resultat = "WPA";
            else if ((securityInt >= 9) && (securityInt <= 13)) resultat = "WPA2";
            else resultat = "WEP";
        } else
            resultat = security;

        return resultat;
    }
}
