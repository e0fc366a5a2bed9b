package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.ProgramStart;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    @Test
    public void deviceNotEnrolledLandsOnLogin() throws Exception {
        Activity screen = ProgramStart.launch(ProgramStart.launcherIntent());
        assertEquals("com.telravio.directcontrol.activity.LoginMfaActivity", screen.getClass().getName());
    }
}
