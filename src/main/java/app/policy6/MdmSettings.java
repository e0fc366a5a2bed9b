/*
 * Keeps the app's package name and version, the MDM topic, server and checkin values, and the
 * login and pod URLs in one process-wide instance filled from shared preferences. getInstance
 * builds it once, loading app info, then the three MDM values, then the URLs. reload reruns the
 * same steps on the existing instance. clearMdmSettings changes only the fields, and
 * saveMdmSettings writes them back under the same keys loadMdmSettings reads. Enrollment state and
 * entitlement are worked out again on each call rather than cached.
 */
package app.policy6;

import android.content.Context;
import android.content.SharedPreferences;

import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

import app.license.LicenseStore;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.security.AppUtils;
import app.security.MdmState;

public final class MdmSettings {
    /**
     * Created lazily by getInstance; getInstance and reload are both static synchronized methods,
     * so they lock on the class and it is built at most once.
     */
    private static MdmSettings instance;

    /**
     * getEnrollmentState returns these codes as a plain int, so callers compare the result against
     * getCode values.
     */
    public enum EnrollmentState {
        NOT_ENROLLED(0), MDM_ENROLLED(1), SSO_ENROLLED(2);

        private int code;

        EnrollmentState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private Context appContext;

    private MdmSettings(Context context) {
        appContext = context;

        loadAppInfo();
        loadMdmSettings();

        resolveUrls();
    }

    public String loginUrl;
    public String tenantName;
    public String podUrl;
    public String mdmTopic;
    public String mdmServer;
    public String mdmCheckin;

    private String packageName;
    private int appVersion;

    /**
     * The context from the first call is kept for all later package and resource lookups; contexts
     * passed on later calls are ignored.
     */
    public synchronized static MdmSettings getInstance(Context context) {
        if (instance == null) {
            instance = new MdmSettings(context);
        }
        return instance;
    }

    /**
     * Does nothing before the first getInstance call; otherwise it rereads preferences, replacing
     * any values that were cleared or set on the fields but not saved.
     */
    public synchronized static void reload() {
        if (instance != null) {
            instance.loadAppInfo();
            instance.loadMdmSettings();

            instance.resolveUrls();
        }
    }

    private void loadAppInfo() {
        this.packageName = appContext.getPackageName();
        appVersion = AppUtils.getVersionCode(appContext, packageName);
    }

    /**
     * A missing key becomes an empty string, not null.
     */
    private void loadMdmSettings() {
        mdmTopic = PrefUtils.getString("MDMTOPIC", "");
        mdmServer = PrefUtils.getString("MDMSERVER", "");
        mdmCheckin = PrefUtils.getString("MDMCHECKIN", "");
    }

    public String getPackageName() {
        return packageName;
    }

    public int getAppVersion() {
        return appVersion;
    }

    /**
     * STATUS must match exactly. When Telravio is not the MDM, the result is SSO_ENROLLED (2)
     * whatever STATUS holds.
     */
    public int getEnrollmentState() {
        String status = PrefUtils.getString("STATUS", "");
        int state = EnrollmentState.NOT_ENROLLED.getCode();
        if (status.equals("LOGGED IN SETTINGS")) {
            state = EnrollmentState.MDM_ENROLLED.getCode();
        }

        if (!MdmState.isAppAsMdm()) {
            // We are a SSO enrolled device.
            state = EnrollmentState.SSO_ENROLLED.getCode();
        }

        return state;
    }

    /**
     * True when the work profile exists (profile or device owner) and the AFW entitlement is set.
     */
    public boolean isEntitled() {
        return AfwUtils.isAfwMode(appContext) && LicenseStore.isAfwEntitled();
    }

    public String getCustomerId() {
        return PrefUtils.getString("telravio_customer_id", "");
    }

    /**
     * Performs exactly the same check as isEntitled.
     */
    public boolean isConfigured() {
        return AfwUtils.isAfwMode(appContext) && LicenseStore.isAfwEntitled();
    }

    /**
     * Only the in-memory fields are emptied; preferences keep the old values until saveMdmSettings
     * runs, and reload would bring them back.
     */
    public void clearMdmSettings() {
        mdmTopic = "";
        mdmServer = "";
        mdmCheckin = "";
    }

    /**
     * Unlike resolveUrls, this writes the master URL into POD_URL when none is stored, so later
     * reads find a pod URL. Example: with LOGINURL unset and POD_URL empty, both podUrl and the
     * stored POD_URL become the loginpage_url resource string.
     */
    public void resolvePodUrl() {
        String master_url;
        String pod_url;
        master_url = PrefUtils.getString("LOGINURL", appContext.getResources().getString(R.string.loginpage_url));
        pod_url = PrefUtils.getString("POD_URL",null);
        // StringUtils.isEmpty treats both an absent key, read as the null default, and a stored
        // empty string as no pod URL.
        if(StringUtils.isEmpty(pod_url)) {
            LogUtil.info("ADevice", "Pod url doesn't exist, set it to master url, old pod url=" + pod_url);
            pod_url = master_url;
            PrefUtils.setString("POD_URL", master_url);
        }
        podUrl = pod_url;

        LogUtil.info("ADevice","Master url="+master_url+",Pod URL="+podUrl);
    }

    /**
     * Uses the same fallback as resolvePodUrl but persists nothing, so POD_URL stays empty in
     * preferences until resolvePodUrl runs.
     */
    private void resolveUrls() {
        String masterUrl = PrefUtils.getString("LOGINURL", appContext.getResources().getString(R.string.loginpage_url));
        podUrl = PrefUtils.getString("POD_URL", null);
        if (StringUtils.isEmpty(podUrl)) {
            LogUtil.info("ADevice", "Pod URL not exists yet, use the master URL");
            podUrl = masterUrl;
        }

        LogUtil.info("ADevice", "Master URL: " + masterUrl + "Pod url: " + podUrl);
    }

    public void saveMdmSettings() {
        SharedPreferences.Editor editor = PrefUtils.edit();
        editor.putString("MDMTOPIC", mdmTopic);
        editor.putString("MDMSERVER", mdmServer);
        editor.putString("MDMCHECKIN", mdmCheckin);
        // commit writes synchronously and returns whether it succeeded; that result is not checked
        // here.
        editor.commit();
    }
}
