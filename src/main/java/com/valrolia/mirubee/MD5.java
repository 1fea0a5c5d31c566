package com.valrolia.mirubee;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * MD5 check of a downloaded file against the checksum the server sent with it.
 */
public class MD5 {
    private static final int BUFFER_SIZE = 8192;
    private static final String TAG = "MD5";

    /**
     * True when the file's MD5, as 32 hex digits, equals md5 ignoring case. An empty md5, a
     * missing file or any read error gives false, never an exception.
     */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null || md5.trim().length() == 0 || file == null) {
            Log.d(TAG, "checkMD5: no md5 or no file");
            return false;
        }
        String calculated = calculateMD5(file);
        if (calculated == null) {
            return false;
        }
        Log.d(TAG, "checkMD5: expected " + md5 + " calculated " + calculated);
        return calculated.equalsIgnoreCase(md5.trim());
    }

    private static String calculateMD5(File file) {
        InputStream is = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            // BigInteger drops leading zeros, so the text is padded back to 32 digits.
            String output = new BigInteger(1, digest.digest()).toString(16);
            while (output.length() < 32) {
                output = "0" + output;
            }
            return output;
        } catch (Exception e) {
            Log.e(TAG, "Exception while calculating MD5 of " + file.getAbsolutePath(), e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception on closing MD5 input stream", e);
                }
            }
        }
    }
}
