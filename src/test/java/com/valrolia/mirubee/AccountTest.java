package com.valrolia.mirubee;

import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void savedLoginOpensTheBuildingsRealTime() {
        AppRun.server().reset();
        AppRun.server().store().coll("questions").clear();
        New_Activity main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(2000);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(shown), shown instanceof FragmentRealTimePager);
    }
}
