/*
 * Channel record of a meter device that converts between JSON and a map. setChannelJSON reads a
 * JSONObject, including an array of appliance ids, and getJSON builds a map under the same keys,
 * with descriptionChannel under "description". Channels sort by channel_id through compareTo, and
 * Building.getMainDevice reads main_connection to find the main device.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrolia.mirubee.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channel implements Parcelable, Comparable<Channel>{

    public Integer channel_id;
    public boolean main_connection;
    public Integer parent_meter_id;
    public String descriptionChannel;
    public ArrayList<Integer> appliances;
    public Integer parent_channel_id;
    public boolean direction;
    public String channel_tag;
    public Integer meter_id;


    /**
     * createFromParcel goes through Channel(Parcel), which only logs the parcel's text with
     * Utils.Escriure and reads nothing, so every field of the result keeps its default of null or
     * false.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public Channel() {
        super();
    }

    protected Channel(Parcel in) {
        Utils.Escriure("setChannelJSON : "+in.toString());
    }

    /**
     * Scalar fields are copied, but appliances is the same list object, so adding or removing ids
     * through either channel changes both.
     */
    public Channel(Channel channel){

        this.channel_id = channel.channel_id;
        this.main_connection = channel.main_connection;
        this.parent_meter_id = channel.parent_meter_id;
        this.descriptionChannel = channel.descriptionChannel;
        this.appliances = channel.appliances;
        this.parent_channel_id = channel.parent_channel_id;
        this.direction = channel.direction;
        this.channel_tag = channel.channel_tag;
        this.meter_id = channel.meter_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Ascending by channel_id, so 3 against 7 gives -1; unboxing makes a null channel_id on either
     * side throw NullPointerException.
     */
    @Override
    public int compareTo(Channel ch) {
        if (channel_id > ch.channel_id) {
            return 1;
        }else if (channel_id < ch.channel_id) {
            return -1;
        } else {
            return 0;
        }

    }

    /**
     * main_connection, direction and channel_tag are always put, channel_tag even when null, which
     * HashMap accepts; other null fields are omitted.
     */
    public Map<String, Object> getJSON() {
        Map<String, Object> data = new HashMap<>();

        if(channel_id!=null){
            data.put("channel_id",this.channel_id);
        }
        if(parent_channel_id!=null){
            data.put("parent_channel_id",this.parent_channel_id);
        }

        data.put("main_connection",this.main_connection);

        if(parent_meter_id!=null){
            data.put("parent_meter_id",this.parent_meter_id);
        }
        if(meter_id!=null){
            data.put("meter_id",this.meter_id);
        }
        if(descriptionChannel!=null){
            data.put("description",this.descriptionChannel);
        }
        if(appliances!=null){
            data.put("appliances",this.appliances);
        }

        data.put("direction",this.direction);

        data.put("channel_tag",this.channel_tag);


        return data;
    }

    /**
     * optInt returns 0 for a missing key, so the integer fields are never null afterwards and
     * getJSON sends every one, 0 included. appliances is always replaced by a new list, and optInt
     * turns a non-numeric entry into 0, so [5, "x"] gives [5, 0].
     */
    public void setChannelJSON(JSONObject channelJSONObject) {

        this.channel_id = channelJSONObject.optInt("channel_id");
        this.parent_channel_id = channelJSONObject.optInt("parent_channel_id");
        this.main_connection =  channelJSONObject.optBoolean("main_connection");
        this.parent_meter_id =  channelJSONObject.optInt("parent_meter_id");
        this.meter_id =  channelJSONObject.optInt("meter_id");
        this.descriptionChannel = channelJSONObject.optString("description");

        JSONArray jsonArray = channelJSONObject.optJSONArray("appliances");

        appliances = new ArrayList<Integer>();


        if(jsonArray!=null){
            for(int i = 0 ; i < jsonArray.length(); i++){

                int applianceId = jsonArray.optInt(i);
                appliances.add(applianceId);

            }
        }

        this.direction = channelJSONObject.optBoolean("direction");
        this.channel_tag = channelJSONObject.optString("channel_tag");


    }
}
