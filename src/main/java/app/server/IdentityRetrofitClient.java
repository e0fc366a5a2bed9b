package app.server;

import android.text.TextUtils;

import java.net.HttpCookie;

import app.api.ConfigSource;
import app.identity.http.IdentityHttpClient;

import com.telravio.android.retrofit.tools.retrofit.IdentityRetrofitService;
import com.telravio.mdm.samsung.R;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import certpinning.CertPinningManager;

/**
 * The Retrofit services of ServerApiClient, built on IdentityHttpClient. The identity URL is the
 * preferred URL (PREFERRED_URL, else POD_URL, else LOGINURL) and the admin URL the pod URL. A
 * pinned client checks the server certificate against CertPinningManager's pins; an unpinned one
 * (downloads, update check, the server certificate itself) trusts every certificate.
 */
public class IdentityRetrofitClient {

    private final boolean pinned;
    private IdentityHttpClient httpClient;
    private IdentityRetrofitService adminService;
    private IdentityRetrofitService certService;
    private String identityUrl;
    private String adminUrl;

    public IdentityRetrofitClient(ConfigSource config) {
        this(true, config);
    }

    public IdentityRetrofitClient(boolean pinned, ConfigSource config) {
        this.pinned = pinned;
        configure(config);
    }

    /**
     * Rebuilds the services from the current URLs of the config (after a pod change). Cookies of
     * the former client are dropped with it.
     */
    public synchronized void configure(ConfigSource config) {
        String defaultUrl = config.getContext().getString(R.string.loginpage_url);
        identityUrl = toBaseUrl(config.getPreferredUrl(), defaultUrl);
        adminUrl = toBaseUrl(config.getPodUrl(), defaultUrl);
        // the hosts whose certificates CertPinningManager pins: the server (pod) and the login (vanity) one
        CertPinningManager.getInstance().setServerUrl(adminUrl);
        CertPinningManager.getInstance().setVanityUrl(identityUrl);
        httpClient = new IdentityHttpClient(config.getContext(), identityUrl, adminUrl);
        OkHttpClient okHttpClient = httpClient.createHttpClient(!pinned, config.getKeyStore());
        adminService = createService(identityUrl, okHttpClient);
        certService = createService(adminUrl, okHttpClient);
    }

    private static IdentityRetrofitService createService(String baseUrl, OkHttpClient okHttpClient) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        // createHttpClient returns null when the TLS setup fails; Retrofit then uses a plain client.
        if (okHttpClient != null) {
            builder.client(okHttpClient);
        }
        return builder.build().create(IdentityRetrofitService.class);
    }

    /**
     * Retrofit needs an absolute base URL ending in "/": an empty setting becomes the default
     * login page (R.string.loginpage_url), a bare host gets https.
     */
    private static String toBaseUrl(String url, String defaultUrl) {
        // AppLockUtils.normalizeUrl's rule, kept here so the server client builds without the app's start.
        String ret = TextUtils.isEmpty(url) ? defaultUrl : url;
        if (!ret.startsWith("http://") && !ret.startsWith("https://")) {
            ret = "https://" + ret;
        }
        return ret.endsWith("/") ? ret : ret + "/";
    }

    public IdentityRetrofitService getAdminService() {
        return adminService;
    }

    public IdentityRetrofitService getCertService() {
        return certService;
    }

    public String getIdentityUrl() {
        return identityUrl;
    }

    public String getAdminUrl() {
        return adminUrl;
    }

    public HttpCookie getCookie(String url) {
        return httpClient.getCookie(url);
    }

    public boolean hasCookies() {
        return httpClient.hasCookies();
    }

    public void clearCookies() {
        httpClient.clearCookies();
    }

    /**
     * Drops the stored cookies and sends the given login headers (a JSON object of header names
     * and values) on the next requests instead; null ends the login headers.
     */
    public void deleteCookie(String loginAuthHeader) {
        if (loginAuthHeader != null) {
            httpClient.clearCookies();
        }
        httpClient.setLoginAuthHeader(loginAuthHeader);
    }
}
