package com.valrolia.mirubee;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading overlay that NewMainFragment adds over its screen while a request runs. It fills the
 * container, dims it, shows a spinning wheel in the centre and eats every touch, so the screen
 * underneath cannot be used until the fragment is removed. The view is built in code and needs no
 * layout resource.
 */
public class MyProgressBar extends Fragment {

    // Half-transparent black over the screen below.
    private static final int COLOR_FONDO = Color.argb(0x80, 0, 0, 0);

    public static MyProgressBar newInstance() {
        return new MyProgressBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout fondo = new FrameLayout(inflater.getContext());
        fondo.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fondo.setBackgroundColor(COLOR_FONDO);
        fondo.setClickable(true);
        fondo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumed, so nothing below the overlay reacts while loading.
                return true;
            }
        });

        ProgressBar rueda = new ProgressBar(inflater.getContext());
        rueda.setIndeterminate(true);
        fondo.addView(rueda, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return fondo;
    }
}
