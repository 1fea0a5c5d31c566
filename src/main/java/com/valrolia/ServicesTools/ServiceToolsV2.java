/*
 * Sends HTTPS requests to the API rooted at Constants.urlApi and wraps each outcome in a
 * ResponseServices that holds a status code and, when there is one, a parsed JSON body or an error
 * message. validateCredentials posts the login fields and, on success, stores the returned token
 * in the SingletonMirubee instance. The GET, POST, PUT and DELETE methods read that value back for
 * their Authorization header, so a successful login has to come first for them to send it. The
 * four object methods share one pattern: build a path from UrlArgument name/value pairs, send the
 * request, then either parse the success body as a JSON array or object, or keep the "message"
 * field of the error body. Exceptions raised inside the request blocks are caught and turned into
 * a fixed failure code.
 */
package com.valrolia.ServicesTools;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.Constants;
import com.valrolia.mirubee.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and one constant, so no state is kept here between calls; the session
 * token lives in the singleton.
 */
public class ServiceToolsV2 {

    /**
     * Sent as the User-Agent header by every request built in this class.
     */
    public static final String USER_AGENT = "Mozilla/5.0";

    //region ============================================================ LOGIN
    //
    // LOGIN AGAINST THE API
    //
    //============================================================ LOGIN

    public static ResponseServices validateCredentials(String email, String password, String language, String GCMRegisterToken){
        // An email without '@' is rejected with 401 and no connection is opened. A null email
        // throws here, before the try block, so the caller gets that exception instead of a
        // ResponseServices.
        if (email.contains("@")) {
            try {
                String url_value = Constants.urlApi + "/login";

                URL url = new URL(url_value);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                UrlArgument urlEmail = new UrlArgument("email", email);
                UrlArgument urlpassword = new UrlArgument("password", password);
                UrlArgument urllanguage = new UrlArgument("language", language);
                UrlArgument urlType = new UrlArgument("client_type_id","android");
                // The list order is the order handed to Utils.getArguments; the optional client_id
                // is appended last.
                ArrayList<UrlArgument> myarguments = new ArrayList<UrlArgument>();

                myarguments.add(urlEmail);
                myarguments.add(urlpassword);
                myarguments.add(urllanguage);
                myarguments.add(urlType);

                // The push token is optional. When it is null or empty it is skipped and the login
                // is sent with four fields instead of five.
                if (GCMRegisterToken != null && !GCMRegisterToken.equals("")) {
                    Utils.Escriure("GOOGLE TOKEEN serviceTools - " + GCMRegisterToken);
                    UrlArgument registerToken = new UrlArgument("client_id", GCMRegisterToken);
                    myarguments.add(registerToken);
                }

                // The body is whatever text Utils.getArguments builds from the list. It is encoded
                // once here for the declared length and again when it is written.
                String arguments = Utils.getArguments(myarguments).toString();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept-Language", "UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming has to be set before getOutputStream connects, and the
                // declared length has to equal the bytes written later. Both use getBytes() with
                // the platform default charset on the same string, so they match; for example, a
                // 57-character ASCII body declares 57 bytes.
                connection.setFixedLengthStreamingMode(arguments.getBytes().length);

                //send the POST out
                connection.setDoInput(true);
                // Output must be enabled before getOutputStream is called, otherwise that call
                // throws ProtocolException and the login reports 401.
                connection.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(arguments.getBytes());
                // flush pushes the buffered bytes to the connection. getResponseCode below then
                // completes the exchange and blocks until the reply status arrives.
                out.flush();

                int responseCode = connection.getResponseCode();

                // Both 200 and 201 count as a successful login. Any other code goes to the
                // error-body branch.
                if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_CREATED) { //success
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    // Lines are rejoined with '\n' and the whole text is parsed as one JSONObject.
                    // A body that is an array or not JSON throws, and the catch blocks then return
                    // 401.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine + "\n");
                    }
                    in.close();

                    // Aquest endPOint torna un JsonObject. El Token es part comuna d'aquest objecte JsonObject.
                    String responseBody = response.toString();
                    JSONObject objectJSON = new JSONObject(responseBody);
                    ResponseServices resS = new ResponseServices(responseCode);

                    // The token from the body goes into the shared singleton, where every later
                    // object request reads it. The returned ResponseServices carries only the
                    // status code.
                    if (objectJSON.optString("token") != null){
                        SingletonMirubee.getInstance().tockenSession(objectJSON.optString("token"));
                    }else{
                        return new ResponseServices(HttpsURLConnection.HTTP_UNAUTHORIZED);
                    }

                    return resS;

                }else{ // failure response code

                    // On an error status the body is read from the error stream and has to be a
                    // JSON object. Otherwise the parse throws and the caller sees 401 instead of
                    // the real code.
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine + "\n");
                    }
                    in.close();

                    String responseBody = response.toString();
                    JSONObject objectJSON = new JSONObject(responseBody);
                    ResponseServices resS = new ResponseServices(responseCode);


                    // Only the "message" field is kept, in objectsResponse. The server's own
                    // status code, for example 400 or 409, is passed through unchanged.
                    if (objectJSON.optString("message") != null){
                        resS.objectsResponse = objectJSON.optString("message");
                    }


                    return resS;
                }

            } catch (java.io.UnsupportedEncodingException ex1) {
                ResponseServices resS = new ResponseServices(HttpsURLConnection.HTTP_UNAUTHORIZED);
                return resS;
            } catch (MalformedURLException ex2) {
                ResponseServices resS = new ResponseServices(HttpsURLConnection.HTTP_UNAUTHORIZED);
                return resS;
            } catch (ProtocolException ex3) {
                ResponseServices resS = new ResponseServices(HttpsURLConnection.HTTP_UNAUTHORIZED);
                return resS;
            } catch (IOException ex4) {
                ResponseServices resS = new ResponseServices(HttpsURLConnection.HTTP_UNAUTHORIZED);
                return resS;
            } catch (Exception ex5) {
                ResponseServices resS = new ResponseServices(HttpsURLConnection.HTTP_UNAUTHORIZED);
                return resS;
            }
        }else{
            ResponseServices resS = new ResponseServices(HttpsURLConnection.HTTP_UNAUTHORIZED);
            return resS;
        }
    }
    //endregion

    //region ============================================================ GET OBJECT
    //
    // GET OBJECTS FROM THE API
    //
    //============================================================ GET OBJECT

    public static  ResponseServices getObjectModel(String valor, ArrayList<UrlArgument> urlArguments){

        // Path segments are added in list order. Arguments [(user, 7), (page, 2)] with valor
        // "items" give urlApi + "/user/7/page/2/items", using names and values exactly as getName
        // and getValue return them.
        String args = "";

        if (urlArguments != null && urlArguments.size() > 0) {

            for (int i = 0 ; i < urlArguments.size() ; i++) {
                UrlArgument temp = urlArguments.get(i);

                // This loop runs outside the try block, so a null element in the list throws to
                // the caller instead of becoming a ResponseServices.
                args += "/" + temp.getName() + "/" + temp.getValue();
            }
        }

        String myUrl =  Constants.urlApi + args + "/" + valor;

        try {
            URL url = new URL(myUrl);

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept-Language", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/json");
            // Authorization is the raw value the singleton holds, which validateCredentials sets
            // after a successful login. No scheme prefix is added here.
            connection.setRequestProperty("Authorization", SingletonMirubee.getInstance().tockenSession());

            int responseCode = connection.getResponseCode();
            ResponseServices res = null;

            // For GET only 200 is success. Any other code, even 204, goes to the error branch,
            // which expects a JSON error body.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer objectString = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    objectString.append(inputLine + "\n");
                }
                in.close();

                // Removing \r and \n makes the body a single line, so the scan below only has to
                // skip spaces before the first meaningful character.
                String objectJsonFixed = objectString.toString().replaceAll("\r","").replaceAll("\n","");

                boolean object = true;

                if (objectJsonFixed.length() > 0) {

                    int index = 0;
                    object = true;

                    // Skip leading spaces and pick array or object by the first real character
                    while (object) {

                        // Trace: for "  [1,2]" indexes 0 and 1 are spaces, index 2 is '[' and a
                        // JSONArray is built. For three spaces, index 2 has index + 1 equal to the
                        // length, so the result is an empty JSONObject and the loop stops before
                        // substring can run past the end.
                        if (objectJsonFixed.substring(index, index + 1).equalsIgnoreCase(" ")) {
                            if ((index + 1) >= objectJsonFixed.length()) {
                                res = new ResponseServices(200,new JSONObject());
                                object = false;
                            }
                            index++;
                        } else {
                            // Any first character other than '[' goes to the JSONObject parser,
                            // including a leading tab, which the scan does not skip. A body that
                            // is neither an array nor an object throws and ends in the catch
                            // blocks.
                            if (objectJsonFixed.substring(index,index + 1).equals("[")) {
                                res = new ResponseServices(200,new JSONArray(objectJsonFixed));
                            } else {
                                res = new ResponseServices(200,new JSONObject(objectJsonFixed));
                            }
                            object = false;
                        }
                    }
                } else {
                    // An empty body still counts as success and yields 200 with an empty
                    // JSONObject, so the success branch never returns a null payload.
                    res = new ResponseServices(200,new JSONObject());
                    object = false;
                }
                return res;
            } else {

                // Error handling matches the login: the body must be a JSON object, and only its
                // "message" field is kept, together with the real status code.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                String responseBody = response.toString();
                JSONObject objectJSON = new JSONObject(responseBody);

                ResponseServices resS = new ResponseServices(responseCode);

                if (objectJSON.optString("message") != null){
                    resS.objectsResponse = objectJSON.optString("message");
                }

                return resS;
            }

        } catch (java.io.UnsupportedEncodingException ex1) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (MalformedURLException ex2) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (ProtocolException ex3) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (IOException ex4) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (Exception ex5) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        }
    }
    //endregion

    //region ============================================================ POST OBJECT
    //
    // POST OBJECTS TO THE API
    //
    //============================================================ POST OBJECT

    public static  ResponseServices postObjectModel(String value, ArrayList<UrlArgument> urlArguments, Map<String,Object> params){

        // Builds the path the same way as getObjectModel, so the layout of urlArguments is shared
        // by all four object methods, including the null-element rule.
        String args = "";

        if (urlArguments != null && urlArguments.size() > 0) {

            for (int i = 0 ; i < urlArguments.size() ; i++) {
                UrlArgument temp = urlArguments.get(i);

                args += "/" + temp.getName() + "/" + temp.getValue();
            }
        }

        String myurl =  Constants.urlApi + args + "/" + value;

        try {
            URL url = new URL(myurl);

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept-Language", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", SingletonMirubee.getInstance().tockenSession());

            //send the POST out
            String message = new JSONObject(params).toString(2);
            // The map becomes a JSON object indented by two spaces per level. That same text is
            // passed to Utils.Escriure and sent as the body; the indentation changes only the
            // whitespace, not the data.
            Utils.Escriure("POST message: " + message);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // No fixed length is declared here, unlike the login. getBytes() encodes the body with
            // the platform default charset.
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(message.getBytes());
            out.flush();

            int responseCode = connection.getResponseCode();
            ResponseServices res = null;

            // POST treats 200, 201 and 202 as success, and each one is reported to the caller as
            // 200 with the parsed body.
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_CREATED || responseCode == HttpsURLConnection.HTTP_ACCEPTED) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer responseS = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    responseS.append(inputLine + "\n");
                }
                in.close();

                // The scan below works like the one in getObjectModel: leading spaces are skipped,
                // '[' yields a JSONArray, anything else a JSONObject, and an empty or all-space
                // body an empty JSONObject.
                String objectJsonFixed = responseS.toString().replaceAll("\r","").replaceAll("\n","");
                boolean object = true;
                if (objectJsonFixed.length() > 0) {

                    int index = 0;
                    object = true;

                    // Skip leading spaces and pick array or object by the first real character
                    while (object) {

                        if (objectJsonFixed.substring(index, index + 1).equalsIgnoreCase(" ")) {
                            if ((index + 1) >= objectJsonFixed.length()) {
                                res = new ResponseServices(200,new JSONObject());
                                object = false;
                            }
                            index++;
                        } else {
                            if (objectJsonFixed.substring(index,index + 1).equals("[")) {
                                res = new ResponseServices(200,new JSONArray(objectJsonFixed));
                            } else {
                                res = new ResponseServices(200,new JSONObject(objectJsonFixed));
                            }
                            object = false;
                        }
                    }
                } else {
                    res = new ResponseServices(200,new JSONObject());
                    object = false;
                }

                return res;
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                String responseBody = response.toString();
                JSONObject objectJSON = new JSONObject(responseBody);

                // Unlike the success branch, which always reports 200, the failure branch keeps
                // the server's real status code.
                ResponseServices resS = new ResponseServices(responseCode);

                if (objectJSON.optString("message") != null){
                    resS.objectsResponse = objectJSON.optString("message");
                }

                return resS;
            }

        } catch (java.io.UnsupportedEncodingException ex1) {
            // All failures share the one fixed code here, as in getObjectModel.
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (MalformedURLException ex2) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (ProtocolException ex3) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (IOException ex4) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (Exception ex5) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        }
    }
    //endregion

    //region ============================================================ PUT OBJECT
    //
    // PUT OBJECTS TO THE API
    //
    //============================================================ PUT OBJECT

    public static ResponseServices putObjectModel(String value, ArrayList<UrlArgument> urlArguments , Map<String,Object> params){

        String args = "";

        if (urlArguments != null && urlArguments.size() > 0) {

            for (int i = 0 ; i < urlArguments.size() ; i++) {
                UrlArgument temp = urlArguments.get(i);

                args += "/" + temp.getName() + "/" + temp.getValue();
            }

        }

        // Same path construction as the other object methods.
        String myurl =  Constants.urlApi + args + "/" + value;

        try {
            URL url = new URL(myurl);

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // PUT sends its body the same way as POST: an indented JSON object encoded with the
            // platform default charset.
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept-Language", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", SingletonMirubee.getInstance().tockenSession());

            String message = new JSONObject(params).toString(2);
            Utils.Escriure("PUT message: " + message);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream out = new BufferedOutputStream(connection.getOutputStream());

            out.write(message.getBytes());
            out.flush();

            int responseCode = connection.getResponseCode();
            ResponseServices res = null;

            // PUT also accepts 204. A 204 reply has no body, so the read gives an empty string and
            // the result is 200 with an empty JSONObject.
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_CREATED || responseCode == HttpsURLConnection.HTTP_ACCEPTED || responseCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer responseS = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    responseS.append(inputLine + "\n");
                }
                in.close();

                String objectJsonFixed = responseS.toString().replaceAll("\r","").replaceAll("\n","");
                boolean object = true;
                if (objectJsonFixed.length() > 0) {

                    int index = 0;
                    object = true;

                    // Skip leading spaces and pick array or object by the first real character
                    while (object) {

                        if (objectJsonFixed.substring(index, index + 1).equalsIgnoreCase(" ")) {
                            if ((index + 1) >= objectJsonFixed.length()) {
                                res = new ResponseServices(200,new JSONObject());
                                object = false;
                            }
                            index++;
                        } else {
                            if (objectJsonFixed.substring(index,index + 1).equals("[")) {
                                res = new ResponseServices(200,new JSONArray(objectJsonFixed));
                            } else {
                                res = new ResponseServices(200,new JSONObject(objectJsonFixed));
                            }
                            object = false;
                        }
                    }
                } else {
                    res = new ResponseServices(200,new JSONObject());
                    object = false;
                }
                return res;
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                String responseBody = response.toString();
                JSONObject objectJSON = new JSONObject(responseBody);

                ResponseServices resS = new ResponseServices(responseCode);

                if (objectJSON.optString("message") != null){
                    resS.objectsResponse = objectJSON.optString("message");
                }

                return resS;
            }

        } catch (java.io.UnsupportedEncodingException ex1) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (MalformedURLException ex2) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (ProtocolException ex3) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (IOException ex4) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (Exception ex5) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        }
    }
    //endregion

    //region ============================================================ DELETE OBJECT
    //
    // DELETE OBJECTS FROM THE API
    //
    //============================================================ DELETE OBJECT

    public static  ResponseServices deleteObjectModel(String value, ArrayList<UrlArgument> urlArguments){

        String args = "";

        if (urlArguments != null && urlArguments.size() > 0) {

            for (int i = 0 ; i < urlArguments.size() ; i++) {
                UrlArgument temp = urlArguments.get(i);

                args += "/" + temp.getName() + "/" + temp.getValue();
            }

        }

        String myurl =  Constants.urlApi + args + "/" + value;

        try {
            URL url = new URL(myurl);

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // DELETE sends no body, so output is never enabled and the response code is requested
            // straight away.
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept-Language", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", SingletonMirubee.getInstance().tockenSession());

            int responseCode = connection.getResponseCode();

            // On 200 or 204 the reply body is never read. The caller gets 200 with an empty
            // JSONObject whatever the server returned.
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                return new ResponseServices(200,new JSONObject());
            } else {

                // Failure handling matches the other methods: the error body must be a JSON
                // object, and only its "message" field is kept with the real code.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                String responseBody = response.toString();
                JSONObject objectJSON = new JSONObject(responseBody);

                ResponseServices resS = new ResponseServices(responseCode);

                if (objectJSON.optString("message") != null){
                    resS.objectsResponse = objectJSON.optString("message");
                }

                return resS;
            }

        } catch (java.io.UnsupportedEncodingException ex1) {
            // Exceptions map to the same fixed code as in the other object methods.
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (MalformedURLException ex2) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (ProtocolException ex3) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (IOException ex4) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        } catch (Exception ex5) {
            return new ResponseServices(Constants.KOTooManyRequestsServerTooBusy);
        }
    }
    //endregion
}
