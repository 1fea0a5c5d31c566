/*
 * Shows the grafica layout as a full-screen dialog. It locks the activity to landscape when
 * created and sets portrait again when back is pressed.
 */
package com.valrolia.mirubee;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class GraficaDialog extends DialogFragment{

    public static GraficaDialog newInstance() {

        GraficaDialog app = new GraficaDialog();
        Bundle args = new Bundle();
        app.setArguments(args);
        return app;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel);
        // The orientation is set in onCreate, so the activity rotates before the dialog appears.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getArguments();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // The size is set in onStart because the dialog window exists by then; getDialog()
            // returns null when the fragment is not shown as a dialog.
            d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {

                // Back goes through MyDismiss instead of the default cancel, so the orientation is
                // reset.
                MyDismiss();
            }
        };
    }

    private void MyDismiss() {

        dismiss();

        // After dismiss the fragment may already be detached, so the orientation is set only while
        // an activity is still attached.
        if (getActivity() != null) {

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflate, final ViewGroup container, Bundle savedInstanceState) {
        return inflate.inflate(R.layout.grafica, null);
    }
}
