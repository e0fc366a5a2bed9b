/*
 * Exposes methods to JavaScript running in a WebView. Page scripts can store and read login data
 * and a debug flag, fetch stored credentials, and report HTTP basic credentials. Reported
 * credentials are forwarded on the main thread to a registered CredentialCallback. All state lives
 * in fields of this instance, so values set by one call are seen by later calls on the same
 * object.
 */
package com.telravio.directcontrol.cbe;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.policy6.MdmSettings;

import app.util.AppLockUtils;

import app.log.LogUtil;

import com.telravio.directcontrol.IdentityApplication;

public class AndroidJsInterface
{
    private static final String TAG = "AndroidJsInterface";

    private CredentialCallback mHanlder;
    private String mLoginData;
    private boolean mDebugMode;
    private int mDebugDelay;

    @JavascriptInterface
    public void setUserPassword(String password)
    {
        MdmSettings mdmSettings = MdmSettings.getInstance(IdentityApplication.getInstance());
        mdmSettings.tenantName = password;
    }

    @JavascriptInterface
    public String getCrendentials()
    {
        return AppLockUtils.getCredentials();
    }

    @JavascriptInterface
    public void setHandler(CredentialCallback hanlder)
    {
        mHanlder = hanlder;
    }

    @JavascriptInterface
    public void setDebugMode(boolean debugMode)
    {
        this.mDebugMode = debugMode;
        // The delay is 1000 when debug mode is on and 0 when it is off, and getDebugDelay returns
        // it.
        mDebugDelay = debugMode ? 1000 : 0;
    }

    @JavascriptInterface
    public boolean getDebugMode()
    {
        return this.mDebugMode;
    }

    @JavascriptInterface
    public int getDebugDelay()
    {
        return this.mDebugDelay;
    }

    @JavascriptInterface
    public void setLoginData(String loginData)
    {
        this.mLoginData = loginData;
    }

    @JavascriptInterface
    public String getLoginData()
    {
        return this.mLoginData;
    }

    @JavascriptInterface
    public void onReceviedHttpBasicCedential(final String username, final String password)
    {
        LogUtil.debug(TAG, "onReceviedHttpBasicCedential");
        // Without a registered handler, the credentials are dropped after logging.
        if(mHanlder != null)
        {
            // JavaScript interface methods do not run on the main thread, so the callback is
            // posted to the main looper to run there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mHanlder.onCredentialReceived(username, password);
                }
            });
        }
        else
            LogUtil.debug(TAG, "mHanlder is null");
    }

    /**
     * Receiver of credentials reported by the page; onCredentialReceived is always invoked on the
     * main thread.
     */
    public interface CredentialCallback
    {
        void onCredentialReceived(String name, String password);
    }
}
