/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.browser.BrowserPolicy): a plain device model for builds and tests, not the maker's code.
   Holds the browser settings of one container; every setting starts enabled. */
package com.samsung.android.knox.browser;

public class BrowserPolicy {
    private boolean autoFill = true, cookies = true, forceFraudWarning = true, javaScript = true, popups = true;

    public boolean getAutoFillSetting() { return autoFill; }
    public boolean setAutoFillSetting(boolean enable) { autoFill = enable; return true; }
    public boolean getCookiesSetting() { return cookies; }
    public boolean setCookiesSetting(boolean enable) { cookies = enable; return true; }
    public boolean getForceFraudWarningSetting() { return forceFraudWarning; }
    public boolean setForceFraudWarningSetting(boolean enable) { forceFraudWarning = enable; return true; }
    public boolean getJavaScriptSetting() { return javaScript; }
    public boolean setJavaScriptSetting(boolean enable) { javaScript = enable; return true; }
    public boolean getPopupsSetting() { return popups; }
    public boolean setPopupsSetting(boolean enable) { popups = enable; return true; }
}
