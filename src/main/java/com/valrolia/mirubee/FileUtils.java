/*
 * Downloads a URL into a file in the app's private storage using a single HTTP request. Redirects
 * are not followed, and any status other than 200 throws an Exception carrying the code. The call
 * blocks for the whole transfer, so on Android it must run off the main thread.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {
    private static final int BUFFER_SIZE = 4096;
    private static final String TAG = "FileUtils";

    public static void downloadFile(String fromURLFile, String nomFitxerSortida, Context context) throws Exception {
        Log.d(TAG, "downloadFile. fileURL: "+fromURLFile+" saveFile: "+nomFitxerSortida);
        URL url           = new URL(fromURLFile);
        // setFollowRedirects is static and applies to every HttpURLConnection created afterwards
        // in the process. A 3xx reply therefore reaches the status check below and throws.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection httpConn  = (HttpURLConnection)url.openConnection();
        // Only the connect timeout is set; reads use the default timeout.
        httpConn.setConnectTimeout(5000);
        int responseCode  = httpConn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String fileName = "";
            String disposition = httpConn.getHeaderField("Content-Disposition");

            String contentType = httpConn.getContentType();
            int  contentLength = httpConn.getContentLength();

            if (disposition != null) {
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                if (index > 0) {
                    fileName = disposition.substring(index + 10,
                            disposition.length() - 1);
                }
            } else {
                // extracts file name from URL
                fileName = fromURLFile.substring(fromURLFile.lastIndexOf("/") + 1,
                        fromURLFile.length());
            }

            Log.d(TAG, "Content-Type = " + contentType);
            Log.d(TAG, "Content-Disposition = " + disposition);
            Log.d(TAG, "Content-Length = " + contentLength);
            Log.d(TAG, "fileName = " + fileName);

            // opens input stream from the HTTP connection
            InputStream inputStream = httpConn.getInputStream();

            // opens an output stream to save into file
            FileOutputStream outputStream = context.openFileOutput(nomFitxerSortida, Context.MODE_PRIVATE);

            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            int bytesRead = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();
            inputStream.close();

            Log.d(TAG, "File downloaded");

            httpConn.disconnect();
        } else {
            throw new Exception ("No file to download. Server replied HTTP code: " + responseCode);
        }
    }
}
