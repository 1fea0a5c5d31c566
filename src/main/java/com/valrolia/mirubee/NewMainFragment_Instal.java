/*
 * Adds the install steps that register a device: AssyncSaveFeed posts a new device with the given
 * id and the configured device type to the selected building, and on success stores it and calls
 * feedSaved. feedSaved marks the feed as saved and, for a type that is not WiBeee, adds
 * FragmentInstalacion3 through the host listener. With reconfigurarWifiState set, no request is
 * made and feedSaved runs at once. A reply whose code equals Constants.KODeviceOtherUser sets
 * is409Error instead of showing an error dialog.
 */
package com.valrolia.mirubee;

import android.os.AsyncTask;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.model.Building;
import com.valrolia.model.Device;
import com.valrolia.model.DeviceType;

public abstract class NewMainFragment_Instal extends NewMainFragment {


    /**
     * is409Error is only ever set to true here, never reset.
     */
    protected boolean feedSavedOK = false, is409Error = false;
    protected boolean reconfigurarWifiState = false;


    protected void feedSaved(String idMirubox) {
        feedSavedOK = true;

        // feedSavedOK is already true even when no next screen is added, as with a null or WiBeee
        // type.
        DeviceType newDeviceType = SingletonMirubee.getInstance().getDeviceTypeConfiguration();
        if (newDeviceType != null && !newDeviceType.isWiBeeeDevice()) {
            FragmentInstalacion3 pf = FragmentInstalacion3.newInstance(idMirubox, reconfigurarWifiState);
            if (mListener != null)
                mListener.afegirFragment(pf);
        }
    }

    protected boolean isFeedSaved() {
        return feedSavedOK;
    }


    /**
     * AssyncSaveFeed checks this in doInBackground and again in onPostExecute; false drops the
     * request or its result.
     */
    protected abstract boolean IsFragmentVisible();


    /**
     * CREATION DE UN DISPOSITIO
     */
    protected class AssyncSaveFeed extends AsyncTask<Void, Integer, Void> {

        /**
         * onPostExecute acts only on a Device or a ResponseServices; any other value, including
         * null, just closes the loading view.
         */
        private Object retorn;
        private String idMirubox;
        private boolean showError;
        /**
         * When false, openLoading is skipped and so are the request and closeLoading, keeping the
         * open and close calls paired.
         */
        private boolean continuar;
        private DeviceType newDeviceType;

        public AssyncSaveFeed(String idMirubox, Boolean showError) {
            Utils.Escriure("SaveFeed constructor");
            this.showError = showError;
            this.idMirubox = idMirubox;
            this.continuar = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //SOLO PASA POR AQUI SI TIENE QUE CONFIGURAR EL WIFI DE LA EBEEE
            if (reconfigurarWifiState) {
                // Runs on the UI thread before any request; clearing continuar means no device is
                // created and no loading is shown.
                feedSaved(idMirubox);
                continuar = false;
            }

            newDeviceType = SingletonMirubee.getInstance().getDeviceTypeConfiguration();
            if (newDeviceType == null) {
                Utils.Escriure("SaveFeed newDeviceEsFals");
                continuar = false;
            }

            if (continuar) {
                Utils.Escriure("SaveFeed openLoading");
                openLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A fragment hidden before this point skips the request; if it is visible again by
            // onPostExecute, only the loading view is closed.
            if (!IsFragmentVisible() || !continuar) {
                return null;
            }

            Device dev = new Device();
            dev.sid = idMirubox;
            // The type read in onPreExecute is reused so the request and that check see the same
            // configuration.
            dev.meter_type_id = newDeviceType.type_id;

            Building edificio = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
            // Without a selected building with an ID, no request is made and retorn stays null,
            // so onPostExecute only closes the loading view.
            if (edificio == null || edificio.getBuildingID_String() == null) {
                // nothing to send
            } else {
                Utils.Escriure("SaveFeed GO");
                retorn = BuildingController.newDeviceForBuilding(getActivity(), edificio.getBuildingID_String(), dev);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (IsFragmentVisible() && continuar) {

                closeLoading();

                if (retorn instanceof Device) {
                    Utils.Escriure("SaveFeed OK");
                    // Stored as the shared current device before feedSaved adds the next screen.
                    SingletonMirubee.getInstance().currentDeviceSelected = (Device) retorn;
                    feedSaved(idMirubox);

                } else if (retorn instanceof ResponseServices) {
                    ResponseServices r = (ResponseServices) retorn;
                    // Example: with this code only the flag is set and no dialog is shown, even
                    // when showError is true.
                    if (r.getResponseCode().intValue() == Constants.KODeviceOtherUser) {
                        is409Error = true;
                    } else if (showError) {
                        Utils.Escriure("SaveFeed error");
                        Utils.mostrarOneButton_Error(getActivity(), r);
                    }
                }
            }
        }
    }
}
