/*
 * Country record filled from a JSONObject by setCountryJSON, with a getter and setter for each of
 * its eight string fields. The public key constants name the JSON keys that setCountryJSON reads,
 * one per field, so other code can look up the same entries without repeating the literal text.
 */
package com.valrolia.model;

import org.json.JSONObject;

public class Country {

    /**
     * Each constant pairs with one field: idCountryKey feeds idCountry, nameCountryKey feeds
     * nameCountry, and the rest match their field names. Changing a value changes which JSON key
     * setCountryJSON reads.
     */
    public static final String idCountryKey = "id";
    public static final String nameCountryKey = "name";
    public static final String codeCountryKey = "code";
    public static final String default_idiomaKey = "default_idioma";
    public static final String currency_codeKey = "currency_code";
    public static final String currency_descKey = "currency_desc";
    public static final String currency_symbolKey = "currency_symbol";
    public static final String default_timezoneKey = "default_timezone";

    /**
     * Package-private fields, null until set by a setter or by setCountryJSON.
     */
    String idCountry;
    String nameCountry;
    String codeCountry;
    String default_idioma;
    String currency_code;
    String currency_desc;
    String currency_symbol;
    String default_timezone;

    public String getCodeCountry() {
        return codeCountry;
    }

    public void setCodeCountry(String codeCountry) {
        this.codeCountry = codeCountry;
    }

    public String getCurrency_code() {
        return this.currency_code;
    }

    public void setCurrency_code(String currency_code) {
        this.currency_code = currency_code;
    }

    public String getCurrency_desc() {
        return this.currency_desc;
    }

    public void setCurrency_desc(String currency_desc) {
        this.currency_desc = currency_desc;
    }

    public String getCurrency_symbol() {
        return this.currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    public String getDefault_idioma() {
        return default_idioma;
    }

    public void setDefault_idioma(String default_idioma) {
        this.default_idioma = default_idioma;
    }

    public String getDefault_timezone() {
        return this.default_timezone;
    }

    public void setDefault_timezone(String default_timezone) {
        this.default_timezone = default_timezone;
    }

    public String getIdCountry() {
        return idCountry;
    }

    public void setIdCountry(String idCountry) {
        this.idCountry = idCountry;
    }

    public String getNameCountry() {
        return nameCountry;
    }

    public void setNameCountry(String name) {
        this.nameCountry = name;
    }

    /**
     * Overwrites all eight fields on every call. optString yields "" for a missing key, so
     * afterwards no field is null, and values from an earlier call do not survive even when the
     * new object lacks their key.
     */
    public void setCountryJSON(JSONObject countryJSONObject) {
        this.codeCountry = countryJSONObject.optString(Country.codeCountryKey);
        this.currency_code = countryJSONObject.optString(Country.currency_codeKey);
        this.currency_desc = countryJSONObject.optString(Country.currency_descKey);
        this.currency_symbol = countryJSONObject.optString(Country.currency_symbolKey);
        this.default_idioma = countryJSONObject.optString(Country.default_idiomaKey);
        this.default_timezone = countryJSONObject.optString(Country.default_timezoneKey);
        this.idCountry = countryJSONObject.optString(Country.idCountryKey);
        this.nameCountry = countryJSONObject.optString(Country.nameCountryKey);

    }
}
