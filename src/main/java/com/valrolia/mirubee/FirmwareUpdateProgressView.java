/*
 * Lists the update steps, each with a string resource for its title; STEP2, the download, is
 * declared before STEP1, so the enum order does not follow the numbers.
 */
package com.valrolia.mirubee;

import android.support.annotation.StringRes;

public class FirmwareUpdateProgressView {

    private static final String TAG = "UpdateProgressView";

    public enum Step {
        STEP2 (R.string.FW_UPDATE_STEP_DOWNLOADING),
        STEP1 (R.string.FW_UPDATE_STEP_CHECK_VERSION),
        STEP3 (R.string.FW_UPDATE_STEP_SENDING),
        STEP4 (R.string.FW_UPDATE_STEP_RESET),
        STEP5  (R.string.FW_UPDATE_STEP_VALIDATION),
        STEP6  (R.string.ActualizacionCorrecta) ;
        private int title;
        Step(@StringRes int title) {
            this.title = title;
        }
        public int getTitle() {
            return title;
        }
    }
}
