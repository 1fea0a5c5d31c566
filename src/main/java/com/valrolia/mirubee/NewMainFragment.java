/*
 * Base for the app's screen fragments: it binds to the host activity as a listener on attach and
 * drops it on detach, so every call to the host is guarded by a null check. It tracks visibility
 * from onResume to onPause, and shows or hides a progress fragment in the container whose ID
 * subclasses store in iContainerPrincipalID. openLoading must run before closeLoading, since
 * closeLoading removes the instance kept by the last openLoading.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

public abstract class NewMainFragment extends Fragment {

    protected OnFragmentListener mListener;

    protected boolean IsVisible;

    protected int iContainerPrincipalID;

    protected static final String ARG_POS_FRAGMENT = "posicion_fragmento";
    protected static final String ARG_POS_VOLVER = "posicion_fragmento_volver";

    private MyProgressBar pgi = null;

    ImageView goRealTime;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag lives on the activity window shared by all its fragments, so creating any of
        // these fragments turns keep-screen-on off for the whole activity.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    protected void MyDissmis() {
        if (mListener != null) {
            mListener.NewMainFragment_Dissmis();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement OnFragmentListener fails here with a
            // ClassCastException naming the activity.
            mListener = (NewMainFragment.OnFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    protected void openLoading() {
        pgi = MyProgressBar.newInstance();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // iContainerPrincipalID must be set by the subclass before this call.
        ft.add(iContainerPrincipalID, pgi);
        ft.commit();
    }

    protected void closeLoading() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(pgi);
        // Allowing state loss lets the loading view be removed even when the result arrives after
        // the activity has saved its state.
        ft.commitAllowingStateLoss();
    }

    /**
     * Runs work on the UI thread for an answer that comes on a worker thread. An answer that comes
     * after the screen was left does nothing.
     */
    protected void runOnUiThreadIfAdded(final Runnable work) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) work.run();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only between onResume and onPause.
        IsVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        IsVisible = false;
    }

    /**
     * Callbacks the host activity implements; fragments use them to add or replace screens and to
     * report that they were dismissed.
     */
    public interface OnFragmentListener {
        void afegirFragment(NewMainFragment newFragment);

        void canviFragment(NewMainFragment newFragment);

        void NewMainFragment_Dissmis();

        void desempilarInstall();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so later calls such as MyDissmis or feedSaved do nothing once the fragment has
        // left the activity.
        mListener = null;
    }
}
