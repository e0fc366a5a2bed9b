package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.mdm.samsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.ProgramStart;

/** A login page that can't be loaded leaves the login screen for the error screen, which retries or opens the settings. */
@RunWith(RobolectricTestRunner.class)
public class LoginMfaErrorActivityTest {

    @Test
    public void unreachableLoginPageOffersRetryAndSettings() throws Exception {
        Activity login = ProgramStart.launch(ProgramStart.launcherIntent());
        WebView web = login.findViewById(R.id.loginmfawebview);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host not found",
                shadowOf(web).getLastLoadedUrl());
        assertTrue(login.isFinishing());
        Intent error = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginMfaErrorActivity.class.getName(), error.getComponent().getClassName());

        LoginMfaErrorActivity screen = Robolectric.buildActivity(LoginMfaErrorActivity.class, error).setup().get();
        assertTrue(ProgramStart.visibleTexts(screen).contains(screen.getString(R.string.login_error_b)));
        screen.findViewById(R.id.message_secondary_button).performClick();
        assertEquals(IdentitySettings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.message_primary_button).performClick();
        assertEquals(LoginMfaActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
