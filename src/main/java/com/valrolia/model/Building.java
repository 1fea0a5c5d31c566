/*
 * Building record with boxed fields, where null means unset, plus a list of meter devices.
 * setBuildingJSON fills the fields from a JSONObject, and getBuildingJSON turns them into a map,
 * filling defaults for some missing values. getMainDevice searches meters for the device that
 * carries the main connection. Fields are package-private and reached through the getters and
 * setters.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrolia.Singleton.SingletonMirubee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Building  implements Parcelable{

    /**
     * Boxed types let null stand for a value never set, which getBuildingJSON uses to omit a field
     * or put a default.
     */
    Integer id;
    String name;
    String ac_type;
    String address;
    String postal_code;
    Float area;
    String building_type_id;
    String country;
    Float lat;
    Float lon;
    Integer num_people;
    String timezone;
    String isSolar;
    String base_tariff_id;


    //dispositivos
    public ArrayList <Device>  meters;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public Building() {
        super();
    }

    /**
     * Copies every scalar field; Integer, Float and String are immutable, so the copy and the
     * source cannot affect each other through them.
     */
    public Building(Building building){
        this.id = building.id;
        this.name = building.name;
        this.ac_type = building.ac_type;
        this.address = building.address;
        this.postal_code = building.postal_code;
        this.area = building.area;
        this.building_type_id = building.building_type_id;
        this.country = building.country;
        this.lat = building.lat;
        this.lon = building.lon;
        this.num_people = building.num_people;
        this.timezone = building.timezone;
        this.isSolar = building.isSolar;
        this.base_tariff_id = building.base_tariff_id;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections and equals(Object) callers do
     * not use it. Each field of this is dereferenced, so a null field here throws
     * NullPointerException, while a null field in b only gives false. Once a field differs, &&
     * skips the remaining calls, so a later null field no longer throws. Float.equals compares bit
     * patterns, so NaN values from setBuildingJSON count as equal.
     */
    public boolean equals (Building b){

        boolean response = true;
        response = response && id.equals(b.id);
        response = response && name.equals(b.name);
        response = response && ac_type.equals(b.ac_type);
        response = response && ac_type.equals(b.ac_type);
        response = response && address.equals(b.address);
        response = response && postal_code.equals(b.postal_code);
        response = response && area.equals(b.area);
        response = response && building_type_id.equals(b.building_type_id);
        response = response && country.equals(b.country);
        response = response && lat.equals(b.lat);
        response = response && lon.equals(b.lon);
        response = response && num_people.equals(b.num_people);
        response = response && timezone.equals(b.timezone);
        response = response && isSolar.equals(b.isSolar);
        response = response && base_tariff_id.equals(b.base_tariff_id);

        return response;
    }

    /**
     * Gives null for a missing id and its decimal text otherwise: 42 becomes "42", and an id read
     * by setBuildingJSON from JSON without "id" is 0, giving "0".
     */
    public String  getBuildingID_String() {
        if (id==null){
            return null;
        }
        return ""+this.id;
    }


    /**
     * Walks meters in list order and, within each device, its channels, returning the first device
     * that has any channel with main_connection true. Devices with null channels are skipped, and
     * null comes back when meters is null or nothing matches.
     */
    public Device getMainDevice    (){

        if (this.meters==null){
            return null;
        }

        for (Device dev:this.meters){
            if (dev.channels==null){
            }else {
                for (Channel chan:dev.channels){
                    if (chan.main_connection==true){
                        return dev;
                    }
                }
            }
        }

        return null;

    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAc_type() {
        return ac_type;
    }

    public void setAc_type(String ac_type) {
        this.ac_type = ac_type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostal_code() {
        return postal_code;
    }

    public void setPostal_code(String postal_code) {
        this.postal_code = postal_code;
    }

    public Float getArea() {
        return area;
    }

    public void setArea(Float area) {
        this.area = area;
    }

    public String getBuilding_type_id() {
        return building_type_id;
    }

    public void setBuilding_type_id(String building_type_id) {
        this.building_type_id = building_type_id;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Float getLat() {
        return lat;
    }

    public void setLat(Float lat) {
        this.lat = lat;
    }

    public Float getLon() {
        return lon;
    }

    public void setLon(Float lon) {
        this.lon = lon;
    }

    public Integer getNum_people() {
        return num_people;
    }

    public void setNum_people(Integer num_people) {
        this.num_people = num_people;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getIsSolar() {
        return isSolar;
    }

    public void setIsSolar(String isSolar) {
        this.isSolar = isSolar;
    }

    public String getBase_tariff_id() {
        return base_tariff_id;
    }

    public void setBase_tariff_id(String base_tariff_id) {
        this.base_tariff_id = base_tariff_id;
    }

    /**
     * Some null fields get defaults instead of being omitted: ac_type "1_phase", address "-",
     * building_type_id "residential", and country from the user data in SingletonMirubee, read at
     * call time. Area, lat and lon are left out when null or NaN, which covers values
     * setBuildingJSON read from JSON lacking those keys.
     */
    public Map<String, Object> getBuildingJSON() {
        Map<String,Object> data = new HashMap<>();

        if(this.id!=null){
            data.put("id",this.id);
        }
        if(this.name!=null){
            data.put("name",this.name);
        }
        if(this.ac_type!=null){
            data.put("ac_type",this.ac_type);
        }else{
            data.put("ac_type","1_phase");
        }
        if(address!=null){
            data.put("address",this.address);
        }else{
            data.put("address","-");
        }

        if(postal_code!=null){
            data.put("postal_code",this.postal_code);
        }
        if(area!=null && !area.isNaN()){
            data.put("area",this.area);
        }
        if(building_type_id!=null){
            data.put("building_type_id",this.building_type_id);
        }else{
            data.put("building_type_id","residential");
        }
        if(country!=null){
            data.put("country",this.country);
        }else{
            data.put("country", SingletonMirubee.getInstance().userData().country);
        }
        if(lat!=null  && !lat.isNaN()){
            data.put("lat",this.lat);
        }
        if(lon!=null && !lon.isNaN()){
            data.put("lon",this.lon);
        }
        if(num_people!=null){
            data.put("num_people",this.num_people);
        }
        if(timezone!=null){
            data.put("timezone",this.timezone);
        }
        if(this.isSolar!=null){
            data.put("is_solar",this.isSolar);
        }
        if(this.base_tariff_id != null){
            data.put("base_tariff_id",this.base_tariff_id);
        }

        return data;
    }

    /**
     * Missing keys become 0 for id and num_people, "" for strings and NaN for area, lat and lon.
     * No field ends up null, so the defaults in getBuildingJSON never apply to a building read this
     * way.
     */
    public void setBuildingJSON(JSONObject buildingJSONObject) {

        this.id = buildingJSONObject.optInt("id");
        this.name = buildingJSONObject.optString("name");
        this.ac_type = buildingJSONObject.optString("ac_type");
        this.address = buildingJSONObject.optString("address");
        this.postal_code = buildingJSONObject.optString("postal_code");
        // optDouble gives NaN for a missing or non-numeric value; the cast keeps NaN and narrows
        // to float precision, about seven significant digits, before autoboxing.
        this.area = (float) buildingJSONObject.optDouble("area");
        this.building_type_id =  buildingJSONObject.optString("building_type_id");
        this.country = buildingJSONObject.optString("country");
        this.lat =  (float) buildingJSONObject.optDouble("lat");
        this.lon =  (float) buildingJSONObject.optDouble("lon");
        this.num_people =  buildingJSONObject.optInt("num_people");
        this.timezone = buildingJSONObject.optString("timezone");
        this.isSolar = buildingJSONObject.optString("is_solar");
        this.base_tariff_id = buildingJSONObject.optString("base_tariff_id");

    }

    /**
     * Fixed name "buildings", the same for every instance.
     */
    public String getObjectName() {
        return "buildings";
    }


}
