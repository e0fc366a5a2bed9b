package app.identity.http;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jb.a0_2;
import jb.b0_2;
import jb.d0_2;
import jb.w_2;
import jb.z_2;

import solleno.SolleNoException;
import solleno.SolleNoTrustManager;

import compatibility.Compat;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.security.DeviceUtils;
import app.security.KeyStoreHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for identity requests. It holds at most one .ASPXAUTH cookie per host, in memory only,
 * and adds identity headers only to requests for the base or login host.
 */
public class IdentityHttpClient {
    private static final String LOG_TAG = "IdentityOkHttpClient";

    private final String baseUrl;
    private String loginUrl;
    private String loginAuthHeader;
    private final Context context;
    /**
     * Keyed by host name alone, without scheme, port or path.
     */
    private Map<String, HttpCookie> cookies = new HashMap<>();

    public IdentityHttpClient(Context context, String baseUrl, String loginUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.loginUrl = loginUrl;
    }

    public void clearCookies() {
        this.cookies.clear();
    }

    public HttpCookie getCookie(String url) {
        try {
            Uri host = Uri.parse(url);
            // A URL with a scheme is looked up by its host. A value with no scheme is used as the
            // key directly, so a bare host name also works.
            return StringUtils.isEmpty(host.getScheme()) ? this.cookies.get(url) : this.cookies.get(host.getHost());
        } catch (Exception e) {
            LogUtil.errorWithCause(LOG_TAG, "getCookie failed with host: " + url, e);
            return null;
        }
    }

    /**
     * Returns null if any step of the TLS setup fails, so callers must check the result.
     */
    public z_2 createHttpClient(boolean trustAllCert,KeyStore keyStoreManager){
        try {
            TrustManager[] tms = {
                    new SolleNoTrustManager(trustAllCert, context)
            };
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // Keys in the store are read with a null password.
            keyManagerFactory.init(keyStoreManager, null);
            final KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, tms, null);
            SSLSocketFactory sf = sslContext.getSocketFactory();

            z_2.a_2 builder = new z_2.a_2();
            // Passes the same trust manager the SSLContext was initialised with.
            builder.K(sf, (X509TrustManager) tms[0]);
            builder.I(kb.b_2.t(new a0_2[]{a0_2.HTTP_1_1}));
            builder.a(new IdentityInterceptor())
                    .d(new RequestTimingListener(context))
                    .J(240000L, TimeUnit.MILLISECONDS)
                    .c(60000L, TimeUnit.MILLISECONDS);

            return builder.b();
        } catch (NoSuchAlgorithmException e){
            LogUtil.errorWithCause(LOG_TAG, e.getMessage(), e);
        } catch (KeyManagementException e) {
            LogUtil.errorWithCause(LOG_TAG, e.getMessage(), e);
        } catch (UnrecoverableKeyException e) {
            LogUtil.errorWithCause(LOG_TAG, e.getMessage(), e);
        } catch (KeyStoreException e) {
            LogUtil.errorWithCause(LOG_TAG, e.getMessage(), e);
        } catch (Exception e) {
            LogUtil.errorWithCause(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    class IdentityInterceptor implements w_2 {
        /**
         * Both hosts are fixed when the interceptor is built, that is, when createHttpClient runs.
         */
        private String baseHost = extractHost(baseUrl);
        private String loginHost = extractHost(loginUrl);

        IdentityInterceptor() {
        }

        /**
         * Only responses from the base or login host go to the retry path; others are returned
         * unchanged.
         */
        private boolean isAuthFailure(d0_2 response) {
            return StringUtils.equalsIgnoreCase(baseHost, response.G().j().i())
                    || StringUtils.equalsIgnoreCase(loginHost, response.G().j().i());
        }

        /**
         * A value that is not a valid URL is returned as is, so a bare host name passes through.
         */
        private String extractHost(String host) {
            try {
                URL baseUrlObject = new URL(host);
                host = baseUrlObject.getHost();
            } catch (MalformedURLException e) {
            }

            return host;
        }

        private String getCurrentLanguage() {
            String currentLanguage;
            Locale currentLocale = Locale.getDefault();

            // With no language set, this falls back to "en-us". Otherwise it uses the language
            // plus the country when present; for example, "fr" and "CA" give "fr-CA".
            if(currentLocale == null || TextUtils.isEmpty(currentLocale.getLanguage())) {
                currentLanguage = "en-us";
            } else {
                currentLanguage = currentLocale.getLanguage();
                if (!TextUtils.isEmpty(currentLocale.getCountry())) {
                    currentLanguage += "-" + currentLocale.getCountry();
                }
            }

            LogUtil.info(LOG_TAG, "Current language: " + currentLanguage);

            return currentLanguage;
        }

        private b0_2 attachHeaders(b0_2 request) {
            // Headers, cookies and credentials are attached only for the identity hosts.
            if (!isIdentityHost(request.j().i())) {
                return request;
            }

            b0_2.a_2 requestBuilder = request.h();
            requestBuilder.a("X-TELRAVIO-NATIVE-CLIENT", "true");
            requestBuilder.a("X-IDAP-NATIVE-CLIENT", "true");
            requestBuilder.a("X-TELRAVIO-CLIENT-INFO", buildClientInfo());
            requestBuilder.a("X-MM-Protocol", "A_2");

            if (AfwUtils.isProfileOwner(context)) {
                requestBuilder.a("X-AFW-PROFILE-OWNER-CLIENT", "true");
            }
            else if (AfwUtils.isDeviceOwner(context)) {
                requestBuilder.a("X-AFW-DEVICE-OWNER-CLIENT", "true");
            }

            String currentLanguage = getCurrentLanguage();
            requestBuilder.a("Accept-Language", currentLanguage);

            // When a cookie exists for the host, only the cookie is sent. The certificate or login
            // headers are used only when there is none.
            HttpCookie c = cookies.get(request.j().i());
            if (c != null) {
                requestBuilder.a("Cookie", c.toString());
            } else {
                // While the certificate is read, the default locale is switched to en-us and
                // restored afterwards.
                if (currentLanguage.contains("ar")) {
                    setLocalLanguage("en-us");
                }

                String certificate = Compat.getKeyStoreManager(context, Compat.KeyStoreType.User_Cert).getString("userCertificate.key", KeyStoreHelper.getStoredPassword(context));
                if (StringUtils.isNotBlank(certificate)) {
                    // If ClientIdentity is not blank. add it in the headers.
                    requestBuilder.a("clientIdentity", certificate);
                } else {
                    // The login header string must be a JSON object whose keys and values become
                    // headers. On a parse error, keys already added stay on the request.
                    if (StringUtils.isNotEmpty(loginAuthHeader)) {
                        try {
                            JSONObject loginHeader = new JSONObject(loginAuthHeader);
                            Iterator<String> keys = loginHeader.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                requestBuilder.a(key, loginHeader.getString(key));
                            }
                        } catch (JSONException e) {
                            LogUtil.error(LOG_TAG, "Unable to read login auth header");
                        }
                    }
                }

                if (currentLanguage.contains("ar")) {
                    setLocalLanguage(currentLanguage);
                }
            }

            return requestBuilder.b();
        }

        private void storeCookies(d0_2 response) {
            List<String> cookies = response.q("Set-Cookie");
            saveCookie(cookies, response.G().j().i());
        }

        private boolean isIdentityHost(String host) {
            return StringUtils.equalsIgnoreCase(baseHost, host) || StringUtils.equalsIgnoreCase(loginHost, host);
        }

        private d0_2 retryAfterUnauthorized(w_2.a_2 chain, d0_2 response) throws IOException {
            // Any h() other than 401 ends in an IOException with v() as its message.
            if (response.h() != 401) {
                throw new IOException(response.v());
            }

            LogUtil.error(LOG_TAG, "response = 401");
            String host = chain.request().j().i();
            // A 401 is retried only while a cookie is cached for the host. The retry drops the
            // cookie and runs a(chain) again, so it goes out with credentials instead. A second
            // 401 finds no cookie and throws.
            if (cookies.get(host) != null) {
                cookies.remove(host);
                return a(chain);
            } else {
                throw new IOException("errorCode is: " + response.h());
            }
        }

        private void saveCookie(List<String> headers, String host) {
            // Only the .ASPXAUTH cookie is kept. A response without it leaves the previous cookie
            // in place.
            HttpCookie httpCookie = findCookieByName(headers, ".ASPXAUTH");
            if (httpCookie != null) {
                cookies.put(host, httpCookie);
            } else {
                LogUtil.warn(LOG_TAG, "There is no .ASPXAUTH cookie.");
            }
        }

        private void setLocalLanguage(String language) {
            LogUtil.info(LOG_TAG, "setLocalLangauge : langauge changed to : " + language);
            if (null != language) {
                // This changes the process default locale and the app's resource configuration,
                // not just this request.
                Locale objLocale = new Locale(language);
                Locale.setDefault(objLocale);
                Configuration objConfig = new Configuration();
                objConfig.locale = objLocale;
                context.getResources().updateConfiguration(objConfig, context.getResources().getDisplayMetrics());
            } else {
                LogUtil.info(LOG_TAG, "setLocalLangauge : langauge is null");
            }
        }

        @Override
        public d0_2 a(w_2.a_2 chain) throws IOException {
            b0_2 request = attachHeaders(chain.request());
            d0_2 response = null;

            try {
                response = chain.a(request);
                if (response.u()) {
                    storeCookies(response);
                } else {
                    if (isAuthFailure(response)) {
                        response = retryAfterUnauthorized(chain, response);
                    }
                }
            } catch (IOException e) {
                // Pinning failures are rethrown as SolleNoRetryException and never record a
                // failed-contact time.
                if (e.getCause() instanceof SolleNoException) {
                    LogUtil.info(LOG_TAG, "throw SolleNoRetryException in SolleNoException");
                    throw new SolleNoRetryException();
                }
                // Only the first failure with no response is recorded. The time stays until
                // RequestTimingListener clears it on a 200.
                if (null == response && (PrefUtils.getLong2("PREF_FAILED_CONTACT_CLOUD_TIME", 0L) <= 0L)) {
                    saveFailedContactCloudTime();
                }
                LogUtil.info(LOG_TAG, "delegate IOException to the upper level");
                throw e;
            }

            return response;
        }

    }

    private HttpCookie findCookieByName(List<String> headers, String name) {
        // Returns the first cookie with that name across all header values.
        for (String header : headers) {
            List<HttpCookie> cookies = HttpCookie.parse(header);
            for (HttpCookie httpCookie : cookies) {
                if (StringUtils.equals(httpCookie.getName(), name)) {
                    return httpCookie;
                }
            }
        }
        return null;
    }

    private void saveFailedContactCloudTime() {
        LogUtil.info(LOG_TAG, "save failed contact cloud time");
        PrefUtils.setLong("PREF_FAILED_CONTACT_CLOUD_TIME", System.currentTimeMillis());
        Intent intent = new Intent("com.telravio.android.action.CONTACT_CLOUD_FAILED");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Builds a JSON object with platform, package, version and device id. If the package lookup
     * fails, the version fields stay empty and 0.
     */
    private String buildClientInfo() {
        JSONObject clientInfo = new JSONObject();
        String packageId = context.getPackageName();
        String versionName = "";
        int versionCode = 0;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageId, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(LOG_TAG, "Could not get find package:" + packageId);
        }

        try {
            clientInfo.put("Platform", "Android");
            clientInfo.put("PackageId", context.getPackageName());
            clientInfo.put("VersionName", versionName);
            clientInfo.put("VersionCode", versionCode);
            clientInfo.put("DeviceId", DeviceUtils.getDeviceUdid(context));
        } catch (JSONException e) {
            LogUtil.error(LOG_TAG, "Could not construct header");
        }

        return clientInfo.toString();
    }

    /**
     * Read only when a request has no cookie and no stored certificate.
     */
    public void setLoginAuthHeader(String loginAuthHeader) {
        this.loginAuthHeader = loginAuthHeader;
    }

    public boolean hasCookies() {
        return cookies.size() > 0;
    }
}
