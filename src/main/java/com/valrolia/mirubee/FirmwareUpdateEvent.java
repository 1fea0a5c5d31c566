/*
 * Describes a firmware-update event: either a step, optionally with a progress value, or an error
 * whose enum value supplies a string resource id for its message.
 */
package com.valrolia.mirubee;

import android.support.annotation.StringRes;

public class FirmwareUpdateEvent extends BaseEvent {

    private FirmwareUpdateProgressView.Step step;
    /**
     * -1 marks an event built without a progress value.
     */
    private int progress = -1;
    private Error error;

    public FirmwareUpdateEvent(FirmwareUpdateProgressView.Step step) {
        this.step = step;
    }

    public FirmwareUpdateEvent(FirmwareUpdateProgressView.Step step, int progress) {
        this(step);
        this.progress = progress;
    }

    public FirmwareUpdateEvent(Error error) {
        this.error = error;
    }

    public FirmwareUpdateProgressView.Step getStep() {
        return step;
    }

    public boolean isError() {
        return error != null;
    }

    /**
     * Throws NullPointerException for step events, where error is null, so check isError first.
     */
    public int getErrorMessage() {
        return error.getMessage();
    }

    public int getProgress() {
        return progress;
    }

    public enum Error {

        ERROR_UPDATING_FIRMWARE(R.string.FW_UPDATE_ERROR_PROCESS);

        private int message;

        Error(@StringRes int message) {
            this.message = message;
        }

        public int getMessage() {
            return message;
        }
    }
}
