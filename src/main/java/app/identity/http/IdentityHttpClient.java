/*
 * Builds an OkHttpClient for the identity servers and keeps per-host session cookies between its
 * calls. createHttpClient() sets up TLS with a CertPinningTrustManager and client keys from a
 * given KeyStore. It then installs IdentityInterceptor, which adds client headers to requests
 * bound for the base or login host. The interceptor attaches either a cached cookie or, when none
 * is cached, a client certificate or the login auth header. Successful responses refresh the
 * cookie, and a 401 on a cookie-authenticated call drops the cookie and retries once. Network
 * failures record a failed-contact time that RequestTimingListener later clears.
 */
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
import java.net.HttpURLConnection;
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

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import certpinning.CertPinningException;
import certpinning.CertPinningTrustManager;

import keystore.KeyStoreManagerFactory;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.security.DeviceUtils;
import app.security.KeyStoreHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityHttpClient {
    private static final String LOG_TAG = "IdentityOkHttpClient";

    private final String baseUrl;
    private String loginUrl;
    private String loginAuthHeader;
    private final Context context;
    /**
     * Keyed by host name, holding at most one cookie (.ASPXAUTH) per host. It is shared by every
     * interceptor this client creates and by getCookie, hasCookies and clearCookies.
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
            return StringUtils.isEmpty(host.getScheme()) ? this.cookies.get(url) : this.cookies.get(host.getHost());
        } catch (Exception e) {
            LogUtil.errorWithCause(LOG_TAG, "getCookie failed with host: " + url, e);
            return null;
        }
    }

    /**
     * Returns null on any failure, so callers must check. The key store is opened with a null
     * password. The pinning trust manager decides whether any certificate is accepted. Only
     * HTTP/1.1 is offered, reads wait up to 240 s, and connects up to 60 s.
     */
    public OkHttpClient createHttpClient(boolean trustAllCert,KeyStore keyStoreManager){
        try {
            TrustManager[] tms = {
                    new CertPinningTrustManager(trustAllCert, context)
            };
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStoreManager, null);
            final KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, tms, null);
            SSLSocketFactory sf = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sf, (X509TrustManager) tms[0]);
            builder.protocols(Util.immutableList(new Protocol[]{Protocol.HTTP_1_1}));
            builder.addInterceptor(new IdentityInterceptor())
                    .eventListener(new RequestTimingListener(context))
                    .readTimeout(240000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(60000L, TimeUnit.MILLISECONDS);

            return builder.build();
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

    /**
     * Runs inside every call made by a client from createHttpClient. Headers are added and cookies
     * handled only for requests whose host matches the base or login URL host.
     */
    class IdentityInterceptor implements Interceptor {
        /**
         * Both hosts are computed when the interceptor is built, so a later loginUrl change would
         * not reach clients built before it.
         */
        private String baseHost = extractHost(baseUrl);
        private String loginHost = extractHost(loginUrl);

        IdentityInterceptor() {
        }

        /**
         * Matches only on host, not on status code. intercept() calls it just for non-2xx
         * responses, so any failed identity-host response goes to retryAfterUnauthorized.
         */
        private boolean isAuthFailure(Response response) {
            return StringUtils.equalsIgnoreCase(baseHost, response.request().url().host())
                    || StringUtils.equalsIgnoreCase(loginHost, response.request().url().host());
        }

        /**
         * A string that is not a valid URL is returned unchanged, so a bare host name still works
         * for the comparisons.
         */
        private String extractHost(String host) {
            try {
                URL baseUrlObject = new URL(host);
                host = baseUrlObject.getHost();
            } catch (MalformedURLException e) {
            }

            return host;
        }

        /**
         * Builds a tag from the default locale, such as language "fr" with country "CA" giving
         * "fr-CA". A missing or empty language falls back to "en-us".
         */
        private String getCurrentLanguage() {
            String currentLanguage;
            Locale currentLocale = Locale.getDefault();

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

        /**
         * Non-identity hosts pass through unchanged. A cached cookie replaces all credential
         * headers. Without one, the stored client certificate wins over the login auth header, and
         * the header is used only when the certificate is blank.
         */
        private Request attachHeaders(Request request) {
            if (!isIdentityHost(request.url().host())) {
                return request;
            }

            Request.Builder requestBuilder = request.newBuilder();
            requestBuilder.addHeader("X-TELRAVIO-NATIVE-CLIENT", "true");
            requestBuilder.addHeader("X-IDAP-NATIVE-CLIENT", "true");
            requestBuilder.addHeader("X-TELRAVIO-CLIENT-INFO", buildClientInfo());
            requestBuilder.addHeader("X-MM-Protocol", "A_2");

            if (AfwUtils.isProfileOwner(context)) {
                requestBuilder.addHeader("X-AFW-PROFILE-OWNER-CLIENT", "true");
            }
            else if (AfwUtils.isDeviceOwner(context)) {
                requestBuilder.addHeader("X-AFW-DEVICE-OWNER-CLIENT", "true");
            }

            String currentLanguage = getCurrentLanguage();
            requestBuilder.addHeader("Accept-Language", currentLanguage);

            // The cookie is looked up by the request's own host, so base and login hosts keep
            // separate sessions.
            HttpCookie c = cookies.get(request.url().host());
            if (c != null) {
                requestBuilder.addHeader("Cookie", c.toString());
            } else {
                Locale originalLocale = Locale.getDefault();
                // For language tags containing "ar", the default locale and app resources are
                // switched to "en-us" while the certificate is read, then restored below. The
                // restore is skipped if the read throws.
                if (currentLanguage.contains("ar")) {
                    setLocalLanguage("en-us");
                }

                String certificate = KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.User_Cert).getCms("userCertificate.key", KeyStoreHelper.getStoredPassword(context));
                if (StringUtils.isNotBlank(certificate)) {
                    // If ClientIdentity is not blank. add it in the headers.
                    requestBuilder.addHeader("clientIdentity", certificate);
                } else {
                    // loginAuthHeader must be a JSON object whose values are strings. Each entry
                    // becomes a header, so {"X-Token":"abc"} adds "X-Token: abc". Malformed JSON
                    // is logged and no credential header is sent.
                    if (StringUtils.isNotEmpty(loginAuthHeader)) {
                        try {
                            JSONObject loginHeader = new JSONObject(loginAuthHeader);
                            Iterator<String> keys = loginHeader.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                requestBuilder.addHeader(key, loginHeader.getString(key));
                            }
                        } catch (JSONException e) {
                            LogUtil.error(LOG_TAG, "Unable to read login auth header");
                        }
                    }
                }

                if (currentLanguage.contains("ar")) {
                    Locale.setDefault(originalLocale);
                    Configuration objConfig = new Configuration();
                    objConfig.locale = originalLocale;
                    context.getResources().updateConfiguration(objConfig, context.getResources().getDisplayMetrics());
                }
            }

            return requestBuilder.build();
        }

        private void storeCookies(Response response) {
            List<String> cookies = response.headers("Set-Cookie");
            saveCookie(cookies, response.request().url().host());
        }

        private boolean isIdentityHost(String host) {
            return StringUtils.equalsIgnoreCase(baseHost, host) || StringUtils.equalsIgnoreCase(loginHost, host);
        }

        /**
         * response.code() remains readable after close() because the status line is already
         * parsed.
         */
        private Response retryAfterUnauthorized(Interceptor.Chain chain, Response response) throws IOException {
            // Any code other than 401 ends in an IOException with the message as its text.
            response.close();
            if (response.code() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new IOException(response.message());
            }

            LogUtil.error(LOG_TAG, "response = 401");
            String host = chain.request().url().host();
            // A 401 is retried only while a cookie is cached for the host. The retry drops the
            // cookie and runs intercept(chain) again, so it goes out with credentials instead. A second
            // 401 finds no cookie and throws.
            if (cookies.get(host) != null) {
                cookies.remove(host);
                return intercept(chain);
            } else {
                throw new IOException("errorCode is: " + response.code());
            }
        }

        /**
         * Only a cookie named .ASPXAUTH is stored. A successful response without it leaves any
         * cookie already cached for the host in place.
         */
        private void saveCookie(List<String> headers, String host) {
            HttpCookie httpCookie = findCookieByName(headers, ".ASPXAUTH");
            if (httpCookie != null) {
                cookies.put(host, httpCookie);
            } else {
                LogUtil.warn(LOG_TAG, "There is no .ASPXAUTH cookie.");
            }
        }

        /**
         * Changes the process-wide default locale and the app resources' configuration, not just
         * this request.
         */
        private void setLocalLanguage(String language) {
            LogUtil.info(LOG_TAG, "setLocalLangauge : langauge changed to : " + language);
            if (null != language) {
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
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = attachHeaders(chain.request());
            Response response = null;

            try {
                response = chain.proceed(request);
                if (response.isSuccessful()) {
                    storeCookies(response);
                } else {
                    if (isAuthFailure(response)) {
                        response = retryAfterUnauthorized(chain, response);
                    }
                }
            } catch (IOException e) {
                // A pinning failure surfaces as an IOException wrapping CertPinningException and
                // is rethrown as CertPinningRetryException so callers can tell it apart.
                if (e.getCause() instanceof CertPinningException) {
                    LogUtil.info(LOG_TAG, "throw CertPinningRetryException in CertPinningException");
                    throw new CertPinningRetryException();
                }
                // The failure time is recorded only when no response arrived and none is stored
                // yet. It keeps the first failure time until RequestTimingListener resets it to 0
                // on a 200.
                if (null == response && (PrefUtils.getLong("PREF_FAILED_CONTACT_CLOUD_TIME", 0L) <= 0L)) {
                    saveFailedContactCloudTime();
                }
                LogUtil.info(LOG_TAG, "delegate IOException to the upper level");
                throw e;
            }

            return response;
        }

    }

    /**
     * Returns the first cookie with an exactly matching name across all Set-Cookie headers in
     * order, or null if there are none.
     */
    private HttpCookie findCookieByName(List<String> headers, String name) {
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

    /**
     * The broadcast is limited to this app's own package by setPackage.
     */
    private void saveFailedContactCloudTime() {
        LogUtil.info(LOG_TAG, "save failed contact cloud time");
        PrefUtils.setLong("PREF_FAILED_CONTACT_CLOUD_TIME", System.currentTimeMillis());
        Intent intent = new Intent("com.telravio.android.action.CONTACT_CLOUD_FAILED");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Serialized as JSON, for example
     * {"Platform":"Android","PackageId":...,"VersionName":...,"VersionCode":...,"DeviceId":...}.
     * If the package lookup fails, the version fields stay "" and 0.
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
     * Read for each identity request sent without a cached cookie. A null or empty value adds no
     * login headers.
     */
    public void setLoginAuthHeader(String loginAuthHeader) {
        this.loginAuthHeader = loginAuthHeader;
    }

    public boolean hasCookies() {
        return cookies.size() > 0;
    }
}
