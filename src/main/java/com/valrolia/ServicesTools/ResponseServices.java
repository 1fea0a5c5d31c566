package com.valrolia.ServicesTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of one call to the API: the HTTP code and what came with it. On success the payload is
 * the parsed body, a JSONObject or a JSONArray. On failure ServiceToolsV2 stores the server's
 * "message" text, a String, and a result built from a code alone carries no payload (null).
 */
public class ResponseServices {

    Integer responseCode;

    // Filled directly by ServiceToolsV2 with the error message of a failed call.
    Object objectsResponse;

    public ResponseServices(Integer responseCode) {
        this.responseCode = responseCode;
        this.objectsResponse = null;
    }

    public ResponseServices(Integer responseCode, Object objectsResponse) {
        this.responseCode = responseCode;
        this.objectsResponse = objectsResponse;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public Object getObjectResponse() {
        return objectsResponse;
    }

    /**
     * True for any 2xx code, so a login answered with 201 counts as success too. A null code is
     * never OK.
     */
    public boolean responseOK() {
        return responseCode != null && responseCode.intValue() >= 200 && responseCode.intValue() < 300;
    }

    /**
     * The payload when it is a JSON object, otherwise null (an array, an error text or nothing).
     */
    public JSONObject getResponseMessage() {
        if (objectsResponse instanceof JSONObject)
            return (JSONObject) objectsResponse;
        return null;
    }

    /**
     * The payload when it is a JSON array, otherwise null.
     */
    public JSONArray getResponseMessageArray() {
        if (objectsResponse instanceof JSONArray)
            return (JSONArray) objectsResponse;
        return null;
    }
}
