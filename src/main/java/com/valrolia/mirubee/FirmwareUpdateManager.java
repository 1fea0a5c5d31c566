/*
 * Runs a firmware update for the device held in the shared singleton and reports progress and
 * failure as posted events. `update` picks one of two paths: a full pass through
 * `downloadAndUpdateWibeee`, or, on a second execution, only `validateFirmwareUpdate`. The full
 * pass runs download, version check, upload, CRC check, reset and validation as one switch with
 * fall-through, so it can start at any stage. `sendFirmware` stores the upload start address and
 * byte count in fields that `validateExternalCRC` and `validateFirmwareUpdate` later read, so it
 * must run before them. Cancellation comes from the thread's interrupt flag.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FirmwareUpdateManager extends BaseEventManager {

    private static final String TAG = "FirmwareUpdateManager";

    private FirmwareUpdateClient client;
    private FirmwareUpdateProgressView.Step currentStep;
    /**
     * Static, so the version read before the upload is shared by every instance in the process and
     * can still be compared when a later instance runs only the validation.
     */
    private static String oldVersion;
    private String FILE_NAME = "firm.bin";
    /**
     * Read once when the class loads, and used in place of the device's own IP whenever
     * `shouldUseLocalIP` is set.
     */
    private static String localIPForUpdate = Constants.ipDevice;

    private long totalDataLength;//Size of firm.bin in bytes
    /**
     * Set by `sendFirmware`; later used as the start address for the CRC request and written back
     * as the backup position after a successful update.
     */
    private long positionInicial;//Starting number to write non-volatile backup point

    /**
     * Reassigned on each full pass: 40000 ms for version-4 devices that get the larger frames,
     * 60000 ms otherwise.
     */
    public int TIME_TO_WAIT_UNTIL_WIBEEE_IS_REBOOTED_IN_MS = 60000;
    /**
     * Four-byte big-endian form of `frameDataLengthInt` (0x000000F5 = 245), sent in each full
     * frame; both fields must be changed together.
     */
    byte[] frameDataLength =  new byte[]{00, 00, 00, (byte) 0xF5};
    int frameDataLengthInt =  245;


    public FirmwareUpdateManager() {
        this.client = new FirmwareUpdateClient();
    }

    /**
     * Firmware is cached under the same name in the app's private files directory, so a later run
     * can reuse a file whose MD5 still matches.
     */
    private File getFile(Context context) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getFilesDir();
        return  new File(directory, FILE_NAME);
    }

    private Device deviceToUpdate;

    public void update(FirmwareUpdateProgressView.Step previousStep, Context context) {
        Log.d(TAG, "update");
        // The target device is taken from the singleton on every call, so the singleton must be
        // filled in before `update` runs.
        this.deviceToUpdate = SingletonMirubee.getInstance().deviceToUpdate;

        if (deviceToUpdate == null) {
            post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
            return;
        }

        setCurrentStep(previousStep);
        String url = deviceToUpdate.last_fw_url;
        String md5 = deviceToUpdate.last_fw_md5;
        // A second execution skips the download and upload and only confirms that the version
        // changed, without waiting for a reboot first.
        if(!SingletonMirubee.getInstance().isSecondExecution) {
            // Version 4 is detected from the first character of the `fw` string, e.g. "4.1" gives
            // true.
            boolean isVersion4 = deviceToUpdate.fw.substring(0, 1).equals("4");

            downloadAndUpdateWibeee(url, md5, isVersion4, context);
        }else{
            try {
                boolean isVersion4 = deviceToUpdate.fw.substring(0, 1).equals("4");
                validateFirmwareUpdate(isVersion4, false);
            } catch (Exception e) {
                Log.e(TAG, "Error while trying to update wibeee device firmware", e);
                post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
            } finally {
                Log.d(TAG, "downloadAndUpdateWibeee: Disconnect");
                this.client.disconnect();
            }
        }
    }

    private void downloadAndUpdateWibeee(String url, String md5, boolean isVersion4, Context context) {
        Log.d(TAG, "Firmware update");

        if (isCancelled()) return;
        // Since `!d || (d && l)` equals `!d || l`, version-4 devices take this branch unless a
        // direct update is running without the local IP.
        if(isVersion4 && (!SingletonMirubee.getInstance().isDirectUpdate || (SingletonMirubee.getInstance().isDirectUpdate && SingletonMirubee.getInstance().shouldUseLocalIP))) {
            // 0x000003F5 is 1013, the payload size used for version-4 frames.
            frameDataLength = new byte[]{00, 00, 0x03, (byte) 0xF5};
            frameDataLengthInt = 1013;
            TIME_TO_WAIT_UNTIL_WIBEEE_IS_REBOOTED_IN_MS = 40000;

            // A short-lived separate client sends the port-change command and is closed after a
            // one-second pause, before the main client connects.
            FirmwareUpdateClient client_4 = new FirmwareUpdateClient();
            try {
                if(SingletonMirubee.getInstance().shouldUseLocalIP) {
                    Log.d(TAG, "true");
                }else{
                    Log.d(TAG, "false");
                }
                client_4.connectNewModule(SingletonMirubee.getInstance().shouldUseLocalIP ? localIPForUpdate : deviceToUpdate.ip);
                client_4.sendCommandChangePort();
                Thread.sleep(1000);
                client_4.disconnect();
            } catch (IOException e) {
                Log.e(TAG, "Error checking version", e);
                post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }else{
            frameDataLength =  new byte[]{00, 00, 00, (byte) 0xF5};
            frameDataLengthInt =  245;
            TIME_TO_WAIT_UNTIL_WIBEEE_IS_REBOOTED_IN_MS = 60000;
        }

        try {
            // download firmware and checksum
            if(SingletonMirubee.getInstance().shouldUseLocalIP && SingletonMirubee.getInstance().isDirectUpdate && currentStep == FirmwareUpdateProgressView.Step.STEP2){
                currentStep = FirmwareUpdateProgressView.Step.STEP1;
            }
            // The cases are listed so that control falls through from the given step: STEP2
            // download, then STEP1 version check, STEP3 upload, STEP4 reset and validation.
            switch (currentStep) {
                case STEP2:
                    setCurrentStep(FirmwareUpdateProgressView.Step.STEP2);
                    downloadFirmwareIfNotExists(url, md5, context);
                    if (isCancelled()) return;
                    // A direct update without the local IP stops after the download and reports
                    // STEP3 at 0 percent.
                    if(SingletonMirubee.getInstance().isDirectUpdate && !SingletonMirubee.getInstance().shouldUseLocalIP){
                        setCurrentStep(FirmwareUpdateProgressView.Step.STEP3, 0);
                        return;
                    }
                    // fall through...

                case STEP1:
                // STEP5, STEP6 and any unmatched step land here and restart from the version
                // check.
                default:
                    // any other step restarts from the version check
                    setCurrentStep(FirmwareUpdateProgressView.Step.STEP1);
                    try {
                        this.client.connect(SingletonMirubee.getInstance().shouldUseLocalIP ? localIPForUpdate : deviceToUpdate.ip);
                        // Must run before the upload: `validateFirmwareUpdate` compares this value
                        // with the version read after the reboot.
                        oldVersion = this.client.checkVersion();
                    } catch (IOException e) {
                        Log.e(TAG, "Error checking version", e);
                        post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
                        return;
                    }
                    if (isCancelled()) return;
                    // fall through...

                case STEP3:
                    // send file to device
                    reconnect();
                    setCurrentStep(FirmwareUpdateProgressView.Step.STEP3, 0);
                    System.out.print("mappit :: 1. enviamos fichero al dispositivo");
                    // The direct update without the local IP ends here, once it has connected.
                    if(SingletonMirubee.getInstance().isDirectUpdate && !SingletonMirubee.getInstance().shouldUseLocalIP){
                        return;
                    }
                    System.out.print("mappit :: 2. enviamos fichero al dispositivo");
                    reconnect();
                    Log.d(TAG, "loadBinary");

                    if (!sendFirmware(context))
                        return;
                    if (!validateExternalCRC(context))
                        return;
                    if (isCancelled()) return;
                    // Reached only if the upload finished and the device's CRC matched the local
                    // one; both failure paths return early and have already posted their own
                    // error.
                    client.writeFlagDisabled();

                case STEP4:
                    reconnect();
                    // start reset of the device
                    setCurrentStep(FirmwareUpdateProgressView.Step.STEP4);
                    // Falls straight in after STEP3 with no break, so a completed upload is always
                    // followed by a reset.
                    client.reset();
                    // validate file upload success
                    validateFirmwareUpdate(isVersion4, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update wibeee device firmware", e);
            post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
        } finally {
            Log.d(TAG, "downloadAndUpdateWibeee: Disconnect");
            client.disconnect();
        }
    }

    /**
     * Connects only when the client is not already connected, so calling it again between steps
     * does not open a second link.
     */
    private void reconnect() throws IOException {
        if (!client.isConnected()) {
            client.connect(SingletonMirubee.getInstance().shouldUseLocalIP ? localIPForUpdate : deviceToUpdate.ip);
        }
    }

    private void downloadFirmwareIfNotExists(String url, String md5, Context context) throws Exception {
        Log.d(TAG, "downloadFirmwareIfNotExists: url: " + url + " md5: " + md5);
        // If a cached file already has the expected MD5, it is reused as is; otherwise any stale
        // file is deleted before downloading.
        if (!existsFirmwareFile(md5, context)) {
            File file = getFile(context);
            if (file.exists()) {
                file.delete();
            }

            FileUtils.downloadFile(url, FILE_NAME, context);
            if (!existsFirmwareFile(md5, context)) {
                // Thrown when even the fresh download fails the MD5 check; the outer catch in
                // `downloadAndUpdateWibeee` turns it into an error event.
                throw new Exception("Error md5 checksum. File " + file.getAbsolutePath() + " md5: " + md5);
            }
        } else {
            Log.d(TAG, "Firmware update exists and MD5 matches. Not downloading");
        }
    }

    private boolean existsFirmwareFile(String md5, Context context) {
        File file = getFile(context);
        Log.d(TAG, "checking existence: " + file.getAbsolutePath());
        return file.exists() && MD5.checkMD5(md5, file);
    }

    /**
     * With `waitForBooloader` false, as on a second execution, the reboot wait is skipped and a
     * direct update still goes on to compare versions.
     */
    private void validateFirmwareUpdate(boolean isVersion4, boolean waitForBooloader) throws Exception {
        if(waitForBooloader) {
            //BOOT, GRABACION FIRMWARE.
            Log.d(TAG, "validateFirmwareUpdate: Bootloading waiting time: " + TIME_TO_WAIT_UNTIL_WIBEEE_IS_REBOOTED_IN_MS + " ms");
            Thread.sleep(TIME_TO_WAIT_UNTIL_WIBEEE_IS_REBOOTED_IN_MS);
            setCurrentStep(FirmwareUpdateProgressView.Step.STEP5);
            // After the wait, a direct update stops at STEP5 and leaves the version comparison to
            // a later run.
            if(SingletonMirubee.getInstance().isDirectUpdate){
                return;
            }
        }

        if(isVersion4) {
            FirmwareUpdateClient client_4 = new FirmwareUpdateClient();
            try {
                client_4.connectNewModule(SingletonMirubee.getInstance().shouldUseLocalIP ? localIPForUpdate : deviceToUpdate.ip);
                client_4.sendCommandChangePort();
                Thread.sleep(1000);
                client_4.disconnect();
            } catch (IOException e) {
                Log.e(TAG, "Error checking version", e);
                post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "Error checking version", e);
                post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
                return;
            }
        }

        // connect
        this.client.connect(SingletonMirubee.getInstance().shouldUseLocalIP ? localIPForUpdate : deviceToUpdate.ip);

        String newVersion = client.checkVersion();
        Log.d(TAG, "validateFirmwareUpdate: new version: " + newVersion + " old version: " + oldVersion);
        // check firmware version is different
        if (!oldVersion.equals(newVersion)) {
            Log.d(TAG, "validateFirmwareUpdate: Versions doesn't matches. Firmware update is correctly installed");
            this.client.writeFlagEnabled();
            // Stores the address the new image was written to, as computed in `sendFirmware`, as
            // the new backup position.
            this.client.writeBackupPosition(positionInicial);
            currentStep = FirmwareUpdateProgressView.Step.STEP6;
            postCurrentStep();
        } else {
            Log.d(TAG, "validateFirmwareUpdate: Version matches. Failed firmware update");
            // The flag is enabled again on failure too, so the device is left in the same flag
            // state either way.
            this.client.writeFlagEnabled();
            post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
        }
        if(isVersion4) {
            try {
                client.sendCommandChangePortFinally();
                Thread.sleep(1000);
            } catch (IOException e) {
                Log.e(TAG, "Error checking version", e);
                post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "Error checking version", e);
                post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
                return;
            }
        }

    }

    /**
     * Computes a 16-bit ones'-complement sum over the cached file and compares it with the CRC the
     * device reports for the same address range.
     */
    private boolean validateExternalCRC(Context context) throws Exception {
        FileInputStream fileInput = new FileInputStream(getFile(context));
        long accumulator = 0;
        long newWord;
        long crc;
        Log.d(TAG, "validateExternalCRC: Validating CRC");
        // Reads `totalDataLength/2` two-byte words, so an odd trailing byte is not included in the
        // sum.
        for (int index = 0; index < (int) (totalDataLength/2); index++ ) {
            byte[] newInput = new byte[2];
            fileInput.read(newInput);
            newWord = client.twoBytesToNumber(newInput);
            accumulator = accumulator + newWord;
        }

        // Carries are folded twice, e.g. a sum of 0x1FFFE becomes 1 + 0xFFFE = 0xFFFF, which stays
        // 0xFFFF, and its complement masked to 16 bits is 0.
        accumulator = (accumulator >> 16) + (accumulator & 0xFFFF);
        crc = ~((accumulator >> 16) + (accumulator & 0xFFFF)) & 0xffff;
        Log.d(TAG, "validateExternalCRC: local application CRC: "+ crc);
        Log.d(TAG, "validateExternalCRC: positionInicial: "+ positionInicial);
        Log.d(TAG, "validateExternalCRC: totalDataLength: "+ totalDataLength);
        // Uses `positionInicial` and `totalDataLength` set by `sendFirmware`, so this must run
        // after the upload.
        int externalCRC = client.cRCexternal(positionInicial, totalDataLength);
        Log.d(TAG, "External memory CRC: " + externalCRC + " total: " + crc);
        fileInput.close();
        if (crc != externalCRC) {
            Log.e(TAG, "validateExternalCRC: loadBinary: CRC doesn't match file: " + crc + " CRC External: " + externalCRC);
            post(new FirmwareUpdateEvent(FirmwareUpdateEvent.Error.ERROR_UPDATING_FIRMWARE));
            return false;
        } else {
            return true;
        }
    }

    private boolean sendFirmware(Context context) throws Exception {
        Log.d(TAG, "sendFirmware");
        // The new image goes to the other half of the flash from the current backup.
        long backupPosition = client.readBackupPosition();
        long newFWpositionInt;

        // XOR with 0x100000 switches between the two halves, e.g. a backup at 0 gives 0x100000,
        // and a backup at 0x100000 gives 0.
        newFWpositionInt = backupPosition ^ 0x100000;
        positionInicial = newFWpositionInt;
        Log.d(TAG,"Backup Position: " + backupPosition);
        Log.d(TAG,"New Firmware Position: " + newFWpositionInt);
        client.writeNewFWPosition(newFWpositionInt);
        Log.d(TAG, "Sending firmware to wibeee");
        int loopCount;

        totalDataLength = getFile(context).length();
        Log.d(TAG, "File length: "+ totalDataLength);
        // The file is split into full frames and a remainder, e.g. 1000 bytes at 245 per frame
        // gives 4 frames and a last part of 20 bytes.
        loopCount = (int) (totalDataLength/frameDataLengthInt);
        int rest = (int) totalDataLength % frameDataLengthInt;
        Log.d(TAG, "Loop count: "+ loopCount+ " rest: "+ rest);

        positionInicial = newFWpositionInt;

        Log.d(TAG, "newFWpositionInt: "+ newFWpositionInt);

        ByteBuffer buff;
        buff = ByteBuffer.allocate(frameDataLengthInt);
        if (isCancelled(1)) return false;
        int aux = 0;
        Log.d(TAG, "sending file to wibeee");
        FileInputStream fileInput = new FileInputStream(getFile(context));
        int i = 0;
        int k = 1;
        while (i < loopCount) {
            k = ++i;
            Log.d(TAG, "loadBinary: frame : "+ k+ " of "+ loopCount);
            ((Buffer) buff).clear();
            // Each frame length is 8 plus the payload size, e.g. 8 + 245 = 253 for a full frame.
            int frameLength = 8;
            for (int j = 0; j < frameDataLengthInt; j++) {
                byte[] newInput = new byte[1];
                aux = aux + fileInput.read(newInput, 0, 1);
                buff.put(newInput[0]);
                frameLength++;
            }

            client.writeExternal(frameLength, newFWpositionInt, frameDataLength, buff.array());
            Log.d(TAG, "Buffer length: "+ buff.array().length);
            Log.d(TAG, "Frame length: "+ frameLength);
            Log.d(TAG, "New Firmware position: "+ newFWpositionInt);
            // Each frame is written at the next address, so all frames lie back to back from the
            // start position.
            newFWpositionInt = newFWpositionInt + frameDataLengthInt;
            // progress is based on the index of the frame just sent
            k = (((i - 1)*100)/(loopCount+1));
            if (isCancelled(k)) return false;
        }
        Log.d(TAG, "sending data to wibeee");
        // The last frame holds only the remainder and sends its own four-byte size in place of
        // `frameDataLength`; if the remainder is 0, an empty frame is still sent.
        buff = ByteBuffer.allocate(rest);
        int frameLength = 8;
        for (int j = 0; j < rest; j++) {
            byte[] newInput = new byte[1];
            aux = aux + fileInput.read(newInput, 0, 1);
            buff.put(newInput[0]);
            frameLength++;
            if (isCancelled(k)) return false;
        }
        postCurrentStep(k);
        client.writeExternal(frameLength, newFWpositionInt, client.numberToFourBytes(rest), buff.array());
        Log.d(TAG, "Buffer length: "+ buff.array().length);
        Log.d(TAG, "Frame lenght: "+ frameLength);
        Log.d(TAG, "New Firmware position: "+ newFWpositionInt);
        Log.d(TAG, "Total bytes read: "+ aux);
        fileInput.close();

        if (isCancelled(k)) return false;

        return true;
    }

    /**
     * Posts the current step with a percentage, then checks for cancellation.
     */
    private boolean isCancelled(int current) {
        postCurrentStep(current);
        // `Thread.interrupted` clears the flag, so one interrupt is seen by only the first check
        // that follows.
        return Thread.interrupted();
    }

    /**
     * Posts the current step without a percentage and logs the result of the interrupt check.
     */
    private boolean isCancelled() {
        postCurrentStep();
        boolean interrupted = Thread.interrupted();
        Log.d(TAG, "isCancelled: "+interrupted);
        return interrupted;
    }

    private void postCurrentStep() {
        post(new FirmwareUpdateEvent(currentStep));
    }
    private void setCurrentStep(FirmwareUpdateProgressView.Step step) {
        this.currentStep = step;
        postCurrentStep();
    }
    private void setCurrentStep(FirmwareUpdateProgressView.Step step, int current) {
        this.currentStep = step;
        postCurrentStep(current);
    }
    private void postCurrentStep(int current) {
        post(new FirmwareUpdateEvent(currentStep, current));
    }

}
