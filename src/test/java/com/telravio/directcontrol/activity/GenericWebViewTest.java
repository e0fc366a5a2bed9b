package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.telravio.mdm.samsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The in-app web page: a link handed over with the app's scheme prefix opens as its https page; plain http is refused. */
@RunWith(RobolectricTestRunner.class)
public class GenericWebViewTest {

    private static WebView opened(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericWebView.class).setData(Uri.parse(url));
        GenericWebView screen = Robolectric.buildActivity(GenericWebView.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen.findViewById(R.id.genericWebView);
    }

    @Test
    public void linkOpensItsHttpsPage() {
        assertEquals("https://help.example.test/agent", shadowOf(opened("com.telravio.directcontrol:https://help.example.test/agent")).getLastLoadedUrl());
    }

    @Test
    public void plainHttpIsNotLoaded() {
        assertNull(shadowOf(opened("http://help.example.test/agent")).getLastLoadedUrl());
    }
}
