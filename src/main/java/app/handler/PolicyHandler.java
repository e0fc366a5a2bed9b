package app.handler;

import com.samsung.android.knox.browser.BrowserPolicy;

import java.util.HashMap;
import java.util.Map;

import app.knox.ContainerManagerBase;
import app.log.LogUtil;
import knox.provider.BaseConfig;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

/**
 * Applies the Knox browser policy (keys 5101 to 5106 of the browser payload, KnoxBrowserManager)
 * to the container's browser.
 */
public class PolicyHandler<T extends ContainerManagerBase> extends BasePolicy<T> {

    public PolicyHandler(T controller) {
        super(controller);
    }

    @Override
    public void loadConfig() {
        setConfig(new BrowserSettings(KnoxProviderUtils.getBrowserPolicies()));
    }

    /**
     * Sets each stored setting ("true"/"false") and reports one result per setting. Smart card
     * authentication (5106) has no container browser setting and is left out.
     */
    @Override
    public void apply() {
        BrowserSettings settings = (BrowserSettings) getConfig();
        HashMap<String, Boolean> results = new HashMap<>();
        int succeeded = 0;
        try {
            BrowserPolicy browserPolicy = getController().getContainerManager().getBrowserPolicy();
            for (Map.Entry<Integer, String> entry : settings.values.entrySet()) {
                boolean enable = Boolean.parseBoolean(entry.getValue());
                boolean result;
                String name;
                switch (entry.getKey()) {
                    case 5101:
                        name = "knox_browser_javascript";
                        result = browserPolicy.setJavaScriptSetting(enable);
                        break;
                    case 5102:
                        name = "knox_browser_autofill";
                        result = browserPolicy.setAutoFillSetting(enable);
                        break;
                    case 5103:
                        name = "knox_browser_force_warning";
                        result = browserPolicy.setForceFraudWarningSetting(enable);
                        break;
                    case 5104:
                        name = "knox_browser_popup";
                        result = browserPolicy.setPopupsSetting(enable);
                        break;
                    case 5105:
                        name = "knox_browser_cookie";
                        result = browserPolicy.setCookiesSetting(enable);
                        break;
                    default:
                        continue;
                }
                results.put(name, result);
                if (result) {
                    succeeded++;
                }
            }
            settings.setApplied(true);
        } catch (SecurityException e) {
            LogUtil.warn(tag, "Failed to apply browser policy " + e);
        }
        PolicyReporter.report("knox_browser", results.size(), succeeded, results);
    }

    /** The stored browser settings by policy key; applied while no change is flagged. */
    static class BrowserSettings extends BaseConfig {
        final Map<Integer, String> values;

        BrowserSettings(Map<Integer, String> values) {
            this.values = values;
        }

        @Override
        public boolean isApplied() {
            return !KnoxProviderUtils.isBrowserPolicyChanged();
        }

        @Override
        public void setApplied(boolean applied) {
            KnoxProviderUtils.setBrowserPolicyChanged(!applied);
        }
    }
}
