/*
 * Stand-in for the device-management server that commands the agent. The real server can't be had and is
 * not rebuilt: this plain HTTPS server on 127.0.0.1 (okhttp's MockWebServer) keeps what the agent sends and
 * answers from it, in the shapes that the agent's own parsers read. Queue a command with queueCommand(); it
 * is handed out, signed with the stand-in's signer (CMS, UTF-16LE JSON, Base64), until the agent acknowledges
 * its cmdUid. The agent reaches it through its own URL preferences (LOGINURL / POD_URL / PREFERRED_URL).
 */
package mgmt;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class ManagementServer extends Dispatcher {
    private final MockWebServer web = new MockWebServer();
    private final HeldCertificate signer;
    private HeldCertificate serverCert;
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> pending = new LinkedHashMap<>();
    private final List<JSONObject> acks = new ArrayList<>();
    private final Map<String, List<String>> received = new LinkedHashMap<>();
    private final Map<String, JSONObject> securedItems = new LinkedHashMap<>();
    private final Map<String, JSONObject> totpSeeds = new LinkedHashMap<>();
    private final Map<String, JSONObject> otpProfiles = new LinkedHashMap<>();
    private String otpChallenge;
    private JSONObject settings = new JSONObject();
    private JSONArray apps = new JSONArray();
    private final Map<String, byte[]> binaries = new LinkedHashMap<>();
    private final List<JSONObject> directoryUsers = new ArrayList<>();
    private JSONObject enrollmentRefusal;
    private final Map<String, JSONObject> appCredentials = new LinkedHashMap<>();
    private final java.util.Set<String> challenges = new java.util.HashSet<>();
    private final Map<String, JSONObject> derivedCredentials = new LinkedHashMap<>();
    private final Map<String, JSONObject> derivedKeyRequests = new LinkedHashMap<>();
    /** Attestation nonces handed out and not yet used, by device id. */
    private final Map<String, List<String>> nonces = new LinkedHashMap<>();
    /** One-time passwords handed out by GetOneTimePassword, in order. */
    private final List<String> oneTimePasswords = new ArrayList<>();
    private JSONObject afwSetupInfo;
    /** Each user's vault key pair: items encrypted end to end carry their AES key and IV encrypted to its public half. */
    private final Map<String, KeyPair> vaultKeys = new LinkedHashMap<>();
    /** The number that each MFA number challenge asks for, by its ChallengeAnswer. */
    private final Map<String, String> askedNumbers = new LinkedHashMap<>();

    public ManagementServer() {
        signer = loadSigner();
    }

    /** Starts on 127.0.0.1 with a server certificate issued by the stand-in's signer. */
    public ManagementServer start() throws IOException {
        serverCert = new HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .signedBy(signer)
                .build();
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
                .heldCertificate(serverCert, signer.certificate())
                .build();
        trustSigner();
        web.useHttps(tls.sslSocketFactory(), false);
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    /** The run trusts the stand-in's signer: a trust store holding it becomes this JVM's default one. */
    private void trustSigner() throws IOException {
        try {
            java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("management-server-stand-in", signer.certificate());
            java.io.File file = java.io.File.createTempFile("stand-in-trust", ".p12");
            file.deleteOnExit();
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                store.store(out, "stand-in".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() throws IOException {
        web.shutdown();
    }

    /** The base URL that the agent's URL preferences take. */
    public String url() {
        return "https://127.0.0.1:" + web.getPort() + "/";
    }

    /** The signer's certificate: the agent pins the server against it. */
    public X509Certificate signerCertificate() {
        return signer.certificate();
    }

    /** Queues an operation for the command loop; returns its cmdUid. */
    public synchronized String queueCommand(String operation, String identifier, String contentJson) {
        String cmdUid = UUID.randomUUID().toString();
        JSONObject op = new JSONObject();
        try {
            op.put("cmdUid", cmdUid);
            // UTC, in the form the agent's notifications parse (yyyy-MM-ddTHH:mm:ss.SSSZ)
            op.put("generatedDate", java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString());
            op.put("identifier", identifier);
            op.put("operation", operation);
            op.put("UDID", devices.isEmpty() ? "" : devices.keySet().iterator().next());
            op.put("content", sign(contentJson.getBytes(StandardCharsets.UTF_16LE)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        pending.put(cmdUid, op);
        return cmdUid;
    }

    /** Queues an operation whose content is the given text as it stands (not signed data). */
    public synchronized String queueUnsignedCommand(String operation, String content) throws JSONException {
        String cmdUid = queueCommand(operation, "", "{}");
        pending.get(cmdUid).put("content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        return cmdUid;
    }

    /** The acknowledgements the agent posted, each as it sent it. */
    public synchronized List<JSONObject> acks() {
        return new ArrayList<>(acks);
    }

    /** The bodies received on a path, oldest first. */
    public synchronized List<String> received(String path) {
        List<String> bodies = received.get(path.toLowerCase());
        return bodies == null ? Collections.emptyList() : new ArrayList<>(bodies);
    }

    /** The enrolled devices, by the udid that each sent. */
    public synchronized Map<String, JSONObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** Authenticator accounts are saved only with this MFA challenge passed (header X-CFY-CHALLENGEID), as a tenant
     *  that asks for MFA answers; null saves them without one. */
    public synchronized void requireOtpChallenge(String challengeId) {
        otpChallenge = challengeId;
    }

    /** The tenant's settings, answered as given to the agent's reports (UpdateDevSettings, ObtainDevSettings). */
    public synchronized void settings(JSONObject given) {
        settings = given;
    }

    /** The tenant's app catalogue (web and mobile apps), answered to GetAllApps. */
    public synchronized void apps(JSONArray given) {
        apps = given;
    }

    /** A user of the tenant's directory, found by the user search. */
    public synchronized void directoryUser(String displayName, String systemName, String uuid) throws JSONException {
        directoryUsers.add(new JSONObject().put("DisplayName", displayName).put("SystemName", systemName).put("InternalName", uuid));
    }

        /** A web app's user name and password, as the user last saved them. */
    public synchronized void appCredentials(String appKey, String username, String password) throws JSONException {
        appCredentials.put(appKey, new JSONObject().put("u", username).put("p", password));
    }

    /** An OTP profile that the tenant sets up for the user (its CMA account has IsCma true), listed by GetProfileListForDevice. */
    public synchronized void otpProfile(JSONObject profile) throws JSONException {
        otpProfiles.put(profile.getString("Uuid"), profile);
    }

    /** The tenant refuses each enrollment from now on (a blocked user, say): its answer carries this Status and Message. */
    public synchronized void refuseEnrollment(int status, String message) throws JSONException {
        enrollmentRefusal = new JSONObject().put("Status", status).put("Message", message);
    }

    /** The tenant's managed Google Play setup (AfwAccountMode, AfwLoginUsers or Token), answered to GenerateAfwGooglePlaySetupInfo. */
    public synchronized void afwSetupInfo(JSONObject info) {
        afwSetupInfo = info;
    }

    /** The one-time passwords handed out so far. */
    public synchronized List<String> oneTimePasswords() {
        return new ArrayList<>(oneTimePasswords);
    }

    /** A device that the user enrolled elsewhere (an older phone, say), kept as the enrolled ones are. */
    public synchronized void otherDevice(String udid, String name) throws JSONException {
        devices.put(udid, new JSONObject().put("udid", udid).put("name", name));
    }

    /** Queues an MFA push that asks the user to pick, of three numbers, the one that the sign-in page shows; returns that
     *  number. SubmitOtpCode refuses an approval that names another (userSelectedOption). */
    public synchronized String queueNumberChallenge(String appName) throws JSONException {
        java.security.SecureRandom random = new java.security.SecureRandom();
        List<String> numbers = new ArrayList<>();
        while (numbers.size() < 3) {
            String number = String.valueOf(10 + random.nextInt(90));
            if (!numbers.contains(number)) {
                numbers.add(number);
            }
        }
        String challenge = UUID.randomUUID().toString();
        askedNumbers.put(challenge, numbers.get(random.nextInt(3)));
        queueCommand("SendCmaChallenge", "", new JSONObject().put("AppName", appName).put("ChallengeAnswer", challenge)
                .put("PushNumbers", String.join(",", numbers)).toString());
        return askedNumbers.get(challenge);
    }

    /** An app's APK, served under the URL that GenerateAppBinaryUrl/Info hand out for its key. */
    public synchronized void binary(String appKey, byte[] apk) {
        binaries.put(appKey.toLowerCase(), apk);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        int query = path.indexOf('?');
        String route = (query < 0 ? path : path.substring(0, query)).toLowerCase();
        String body = request.getBody().readUtf8();
        // a GET is kept by its query
        received.computeIfAbsent(route, k -> new ArrayList<>()).add(body.isEmpty() && query >= 0 ? path.substring(query + 1) : body);
        if (route.startsWith("/binaries/") && binaries.containsKey(route.substring(10))) {
            return new MockResponse().setBody(new okio.Buffer().write(binaries.get(route.substring(10))));
        }
        try {
            switch (route) {
                case "/uprest/generateappbinaryurl":
                case "/uprest/generateappbinaryinfo": {
                    String key = java.net.URLDecoder.decode(body.replaceFirst("^appkey=", ""), "UTF-8").toLowerCase();
                    if (route.endsWith("info") && binaries.containsKey(key)) {
                        // from cloud version 17.5: the URL and the APK's SHA-256 (URL-safe Base64, unpadded), which the device checks
                        return json(new JSONObject().put("success", true).put("Result", new JSONObject()
                                .put("DownloadUrl", url() + "binaries/" + key).put("Checksum", Base64.getUrlEncoder().withoutPadding()
                                        .encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(binaries.get(key))))));
                    }
                    return json(new JSONObject().put("success", binaries.containsKey(key)).put("Result", url() + "binaries/" + key));
                }
                case "/mobile/fastandroidenrollv2":
                    return json(enroll(new JSONObject(body)));
                case "/iosapprest/handleclientappcommands":
                    return json(commands(body));
                case "/mobile/getsignedservercert":
                    return json(new JSONObject().put("success", true).put("Result", sign(serverCertList())));
                case "/iosapprest/updatedevsettings":
                case "/iosapprest/obtaindevsettings": {
                    // the settings as the caller gave them, succeeded unless they say otherwise; licence answers
                    // refuse unless given
                    JSONObject answer = new JSONObject(settings.toString());
                    for (String licence : new String[] {"SamsungKnoxLicensed", "SamsungSafeLicensed", "HasAfwEntitlement"}) {
                        answer.put(licence, answer.optBoolean(licence, false));
                    }
                    return json(answer.put("success", answer.optBoolean("success", true)));
                }
                case "/security/getonetimepassword": {
                    // a new single-use password for the use the form names (AfwEnroll, AppLaunch)
                    String otp = String.format("%08d", new java.security.SecureRandom().nextInt(100000000));
                    oneTimePasswords.add(otp);
                    return json(new JSONObject().put("success", true).put("Result", otp));
                }
                case "/iosapprest/generateafwgoogleplaysetupinfo":
                    return json(new JSONObject().put("success", afwSetupInfo != null)
                            .put("Result", afwSetupInfo == null ? "" : afwSetupInfo.toString()));
                case "/iosapprest/getallapps":
                    return json(new JSONObject().put("success", true)
                            .put("Result", new JSONObject().put("Apps", apps).put("Tags", new JSONArray())));
                case "/uprest/gete2eencryptioninfo":
                    // the public half of the user's vault key (PEM), to which the device encrypts each item's AES key and IV
                    return json(new JSONObject().put("success", true).put("Result", new JSONObject().put("EncryptionEnforced", true)
                            .put("PublicKey", "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'})
                                    .encodeToString(vaultKey(request).getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----")));
                case "/uprest/addsecureditem":
                    return json(addSecuredItem(openEncrypted(new JSONObject(body), request)));
                case "/uprest/getsecureditemsdata":
                    return json(new JSONObject().put("success", true).put("Result",
                            new JSONObject().put("SecuredItems", new JSONArray(securedItems.values()))));
                case "/uprest/getsecureditembykey": {
                    JSONObject item = securedItems.get(request.getRequestUrl().queryParameter("sItemKey"));
                    return json(new JSONObject().put("success", item != null).put("Result", item));
                }
                case "/uprest/getcredsforsecureditem": {
                    JSONObject creds = credentials(securedItems.get(request.getRequestUrl().queryParameter("sItemKey")));
                    String devicePublicKey = body.isEmpty() ? null : new JSONObject(body).optString("publicKey", null);
                    return json(devicePublicKey == null || !creds.optBoolean("success") ? creds : encryptCredentials(creds, devicePublicKey));
                }
                case "/uprest/updatesecureditem":
                case "/uprest/updatecredsforsecureditem":
                case "/uprest/upsertpermissionsforsecureditem":
                    return json(new JSONObject().put("success", updateSecuredItem(openEncrypted(new JSONObject(body), request))).put("Result", true));
                case "/uprest/getmcfa":
                case "/uprest/setusercredsforapp/": {
                    // a web app's credentials are read or written only under an MFA challenge the server issued
                    String challenge = request.getHeader("X-CFY-CHALLENGEID");
                    if (challenge == null || !challenges.contains(challenge)) {
                        String issued = UUID.randomUUID().toString();
                        challenges.add(issued);
                        return json(new JSONObject().put("success", false).put("ErrorID", "ChallengeRequired")
                                .put("Result", new JSONObject().put("ChallengeId", issued)));
                    }
                    String appKey = route.endsWith("/") ? request.getRequestUrl().queryParameter("appkey")
                            : java.net.URLDecoder.decode(body.replaceFirst("^appkey=", ""), "UTF-8");
                    if (route.endsWith("/")) {
                        JSONObject posted = new JSONObject(body);
                        JSONObject kept = appCredentials.computeIfAbsent(appKey, k -> new JSONObject());
                        kept.put("u", posted.optString("Username"));
                        if (posted.has("Password")) {
                            kept.put("p", posted.getString("Password"));
                        }
                        return json(new JSONObject().put("success", true));
                    }
                    return json(new JSONObject().put("success", true)
                            .put("Result", appCredentials.getOrDefault(appKey, new JSONObject())));
                }
                case "/core/getdirectoryservices":
                    return json(new JSONObject().put("success", true).put("Result", new JSONObject().put("Results",
                            new JSONArray().put(new JSONObject().put("Row", new JSONObject()
                                    .put("directoryServiceUuid", "directory-1").put("Name", "Cloud Directory"))))));
                case "/usermgmt/directoryservicequery": {
                    // the directory's users whose name holds the query
                    String needle = new JSONObject(body).optString("user").toLowerCase();
                    JSONArray found = new JSONArray();
                    for (JSONObject user : directoryUsers) {
                        if (!needle.isEmpty() && user.optString("DisplayName").toLowerCase().contains(needle)) {
                            found.put(new JSONObject().put("Row", user));
                        }
                    }
                    return json(new JSONObject().put("success", true).put("Result", new JSONObject()
                            .put("User", new JSONObject().put("Results", found))
                            .put("Group", new JSONObject().put("Results", new JSONArray()))
                            .put("roles", new JSONObject().put("Results", new JSONArray()))));
                }
                case "/uprest/validateusernameisallowed":
                    return json(new JSONObject().put("success", true).put("Result", !new JSONObject(body).optString("userName").isEmpty()));
                case "/uprest/deletesecureditem":
                    return json(new JSONObject().put("success",
                            securedItems.remove(new JSONObject(body).optString("sItemKey")) != null));
                case "/uprest/savetotpseedforapp": {
                    JSONObject seed = new JSONObject(body);
                    totpSeeds.put(seed.optString("appkey"), seed);
                    return json(new JSONObject().put("success", true));
                }
                case "/oath/saveprofile": {
                    if (otpChallenge != null && !otpChallenge.equals(request.getHeader("X-CFY-CHALLENGEID"))) {
                        return json(new JSONObject().put("success", false).put("ErrorID", "ChallengeRequired")
                                .put("Message", "Additional authentication required")
                                .put("Result", new JSONObject().put("ChallengeId", otpChallenge)));
                    }
                    JSONObject profile = new JSONObject(body);
                    if (profile.optString("Uuid").isEmpty()) {
                        profile.put("Uuid", UUID.randomUUID().toString());
                    }
                    otpProfiles.put(profile.getString("Uuid"), profile);
                    return json(new JSONObject().put("success", true).put("Result", profile));
                }
                case "/oath/getprofilelistfordevice": {
                    JSONArray rows = new JSONArray();
                    for (JSONObject profile : otpProfiles.values()) {
                        byte[] key = new org.apache.commons.codec.binary.Base32().decode(profile.optString("Base32Secret"));
                        rows.put(new JSONObject().put("Row", new JSONObject(profile.toString())
                                .put("Base64Secret", Base64.getEncoder().encodeToString(key))));
                    }
                    return json(new JSONObject().put("success", true).put("Result", new JSONObject().put("Results", rows)));
                }
                case "/oath/deleteprofiles": {
                    JSONArray uuids = new JSONObject(body).optJSONArray("Uuids");
                    for (int i = 0; uuids != null && i < uuids.length(); i++) {
                        otpProfiles.remove(uuids.getString(i));
                    }
                    return json(new JSONObject().put("success", true));
                }
                case "/sdk/getsamltoken":
                    return json(new JSONObject().put("success", true).put("Result", new JSONObject().put("Data",
                            new JSONObject().put("Token", samlToken(request.getRequestUrl().toString(), body)))));
                case "/uprest/gettotpseedforapp":
                    return json(totpSeed(new JSONObject(body).optString("appkey")));
                case "/mobile/getmydevices": {
                    // the user's devices: each enrolled one as it enrolled
                    JSONArray rows = new JSONArray();
                    for (JSONObject device : devices.values()) {
                        rows.put(new JSONObject().put("Row", new JSONObject()
                                .put("InternalDeviceType", device.optString("devicetype")).put("DeviceID", device.optString("udid"))
                                .put("Name", device.optString("name")).put("DeviceSimpleName", device.optString("simpleName"))
                                .put("DisplayState", device.optString("DisplayState", "Enrolled")).put("ModelName", device.optString("Model"))
                                .put("OSVersion", device.optString("version")).put("Serial", device.optString("sn"))));
                    }
                    return json(new JSONObject().put("success", true).put("Result", new JSONObject().put("Results", rows)));
                }
                case "/iosapprest/submitotpcode":
                    return json(checkOtpCode(request.getRequestUrl()));
                case "/iosapprest/submitderivedcredentialcsr":
                    issueForCsr(new JSONObject(body));
                    return json(new JSONObject().put("success", true));
                case "/iosapprest/submitderivedcredspublickeyandgetdatatosign": {
                    // the device proves it holds the key: it signs the data handed out here
                    JSONObject request1 = new JSONObject(body);
                    byte[] data = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
                    derivedKeyRequests.put(request1.getString("RequestId"), new JSONObject().put("PublicKey", request1.getString("PublicKey"))
                            .put("Data", Base64.getEncoder().encodeToString(data)).put("udid", request1.optString("udid")));
                    return json(new JSONObject().put("success", true).put("Result", new JSONObject()
                            .put("DataToSign", Base64.getEncoder().encodeToString(data))
                            .put("KeyAndSignatureAlgorithm", "SHA256withRSA").put("ServerContext", request1.getString("RequestId"))));
                }
                case "/iosapprest/submitderivedcredscsrsignature": {
                    JSONObject request1 = new JSONObject(body);
                    JSONObject asked = derivedKeyRequests.remove(request1.optString("ServerContext"));
                    boolean signed = asked != null && verifyDerivedKey(asked, request1.getString("CsrSignature"));
                    if (signed) {
                        issueDerivedCredential(request1.getString("RequestId"), new org.spongycastle.asn1.x500.X500Name("CN=" + asked.optString("udid")),
                                org.spongycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(Base64.getMimeDecoder().decode(asked.getString("PublicKey"))));
                    }
                    return json(new JSONObject().put("success", signed));
                }
                case "/iosapprest/getderivedcredentials":
                    return json(new JSONObject().put("success", true).put("Result", new JSONArray(derivedCredentials.values())));
                case "/iosapprest/getlicensekey": {
                    // the Knox licence keys of an enrolled device, which the device's licence server then judges
                    String udid = java.net.URLDecoder.decode(body.replaceFirst("^udid=", "").replaceFirst("&.*$", ""), "UTF-8");
                    if (!devices.containsKey(udid)) {
                        return json(new JSONObject().put("success", false).put("Message", "unknown device"));
                    }
                    String id = UUID.nameUUIDFromBytes(udid.getBytes(StandardCharsets.UTF_8)).toString();
                    return json(new JSONObject().put("success", true).put("Result", new JSONObject()
                            .put("KLMSLicenseKey", "stand-in-klms-" + id).put("KLMSLicenseChecksum", Integer.toHexString(id.hashCode()))
                            .put("ELMLicenseKey", "stand-in-" + id).put("ELMLicenseChecksum", Integer.toHexString(udid.hashCode()))));
                }
                case "/attestation/createnonce": {
                    String deviceId = java.net.URLDecoder.decode(body.replaceFirst("^deviceId=", ""), "UTF-8");
                    byte[] random = new byte[16];
                    new java.security.SecureRandom().nextBytes(random);
                    String nonce = new java.math.BigInteger(1, random).toString(16);
                    nonces.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(nonce);
                    return json(new JSONObject().put("success", true).put("Result", nonce));
                }
                case "/attestation/getattestationstate":
                    return json(new JSONObject().put("success", true).put("Result", attestationVerdict(new JSONObject(body))));
                case "/usermgmt/changeuserpassword": {
                    // the user's password, as the user enrolled with it, changes when the current one is given
                    JSONObject change = new JSONObject(body);
                    JSONObject user = devices.isEmpty() ? new JSONObject() : devices.values().iterator().next();
                    if (!change.optString("oldPassword").equals(user.optString("password"))) {
                        return json(new JSONObject().put("success", false).put("Message", "The current password is not correct."));
                    }
                    user.put("password", change.optString("newPassword"));
                    return json(new JSONObject().put("success", true));
                }
                case "/iosapprest/announceunenroll":
                    // only the device that announced leaves
                    devices.remove(java.net.URLDecoder.decode(body.replaceFirst("^udid=", ""), "UTF-8"));
                    return json(new JSONObject().put("success", true));
                case "/mobile/wipedevice":
                case "/mobile/removedeviceprofile": {
                    // another device of the user: a wiped one stays listed as wiped, one whose profile is removed leaves
                    String deviceId = String.valueOf(request.getRequestUrl().queryParameter("deviceId"));
                    JSONObject device = route.endsWith("wipedevice") ? devices.get(deviceId) : devices.remove(deviceId);
                    if (device != null && route.endsWith("wipedevice")) {
                        device.put("DisplayState", "Wiped");
                    }
                    return json(new JSONObject().put("success", device != null));
                }
                default:
                    // Reports, logs and the other posts are kept as received (received()).
                    return json(new JSONObject().put("success", true));
            }
        } catch (JSONException | java.io.UnsupportedEncodingException | java.security.NoSuchAlgorithmException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    private JSONObject enroll(JSONObject device) throws JSONException {
        if (enrollmentRefusal != null) {
            return new JSONObject().put("success", true).put("Result", new JSONObject(enrollmentRefusal.toString()));
        }
        String udid = device.optString("udid", "");
        devices.put(udid, device);
        JSONObject result = new JSONObject()
                .put("Status", 0)
                .put("CustomerID", device.optString("tenant", "tenant"))
                .put("CustomerName", device.optString("tenant", "tenant"))
                .put("UserName", device.optString("user", ""))
                .put("UseTelravioMDM", true)
                .put("userCert", "")
                .put("deviceCert", "")
                // a tenant's push provider, and the key its app uses with it
                .put("PushNotificationProvider", "Fcm")
                .put("ClientApiKey", "stand-in-push-key")
                // the enterprise licence key handed to a Knox device, which the device's licence server then judges
                .put("ELMLicenseKey", "stand-in-" + UUID.nameUUIDFromBytes(udid.getBytes(StandardCharsets.UTF_8)))
                .put("ELMLicenseChecksum", Integer.toHexString(udid.hashCode()));
        return new JSONObject().put("success", true).put("Result", result);
    }

    /** Issues the certificate that a derived-credential CSR asks for, signed by the stand-in's signer; GetDerivedCredentials
     *  then lists it under the request's id. */
    private void issueForCsr(JSONObject request) throws JSONException {
        try {
            org.spongycastle.pkcs.PKCS10CertificationRequest csr = new org.spongycastle.pkcs.PKCS10CertificationRequest(
                    Base64.getMimeDecoder().decode(request.getString("Base64EncodedCsr")));
            issueDerivedCredential(request.getString("RequestId"), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
    }

    /** The certificate for a key that the device holds, listed by GetDerivedCredentials under the request's id. */
    private void issueDerivedCredential(String requestId, org.spongycastle.asn1.x500.X500Name subject,
            org.spongycastle.asn1.x509.SubjectPublicKeyInfo publicKey) throws JSONException {
        try {
            java.math.BigInteger serial = java.math.BigInteger.valueOf(System.nanoTime());
            org.spongycastle.asn1.x500.X500Name issuer = new org.spongycastle.asn1.x500.X500Name(
                    signer.certificate().getSubjectX500Principal().getName());
            byte[] der = new org.spongycastle.cert.X509v3CertificateBuilder(issuer, serial,
                    new java.util.Date(System.currentTimeMillis() - 60000L), new java.util.Date(System.currentTimeMillis() + 86400000L),
                    subject, publicKey)
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.keyPair().getPrivate())).getEncoded();
            StringBuilder thumbprint = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(der)) {
                thumbprint.append(String.format("%02X", b));
            }
            derivedCredentials.put(requestId, new JSONObject().put("Thumbprint", thumbprint.toString()).put("SerialNumber", serial.toString(16))
                    .put("RequestId", requestId).put("CertData", Base64.getEncoder().encodeToString(der))
                    .put("DisplayName", subject.toString()).put("Subject", subject.toString()).put("Issuer", issuer.toString()));
        } catch (IOException | java.security.GeneralSecurityException | org.spongycastle.operator.OperatorCreationException e) {
            throw new JSONException(e.toString());
        }
    }

    /** Whether the signature is the handed-out data signed with the private key of the public key the device sent. */
    private static boolean verifyDerivedKey(JSONObject asked, String signature) throws JSONException {
        try {
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(Base64.getMimeDecoder().decode(asked.getString("PublicKey")))));
            verifier.update(Base64.getDecoder().decode(asked.getString("Data")));
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (java.security.GeneralSecurityException e) {
            return false;
        }
    }

    /** A submitted code is good when it is the TOTP of the named profile's secret, a step either side of now; an approval
     *  of a number challenge must name the number that it asked for. */
    private JSONObject checkOtpCode(okhttp3.HttpUrl url) throws JSONException {
        String asked = askedNumbers.get(String.valueOf(url.queryParameter("challengeAnswer")));
        if (asked != null && "true".equals(url.queryParameter("userAccepted")) && !asked.equals(url.queryParameter("userSelectedOption"))) {
            return new JSONObject().put("success", false).put("Message", "The selected number does not match.")
                    .put("Result", new JSONObject().put("ErrorCode", 1));
        }
        JSONObject profile = otpProfiles.get(String.valueOf(url.queryParameter("oathProfileUuid")));
        if (profile != null) {
            byte[] key = new org.apache.commons.codec.binary.Base32().decode(profile.getString("Base32Secret"));
            long step = System.currentTimeMillis() / 1000 / profile.optInt("Period", 30);
            for (long counter = step - 1; counter <= step + 1; counter++) {
                if (hotp(key, "Hmac" + profile.optString("Algorithm", "Sha1"), counter, profile.optInt("Digits", 6))
                        .equals(url.queryParameter("otpCode"))) {
                    return new JSONObject().put("success", true);
                }
            }
        }
        return new JSONObject().put("success", false).put("Message", "The code is not valid.")
                .put("Result", new JSONObject().put("ErrorCode", 1));
    }

    /** RFC 4226: the truncated HMAC of the counter. */
    private static String hotp(byte[] key, String algorithm, long counter, int digits) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm);
            mac.init(new javax.crypto.spec.SecretKeySpec(key, algorithm));
            byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%0" + digits + "d", binary % (int) Math.pow(10, digits));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The vault key pair of the user whose enrolled device sent the request (its client-info header names the device). */
    private KeyPair vaultKey(RecordedRequest request) throws JSONException {
        String client = request.getHeader("X-TELRAVIO-CLIENT-INFO");
        JSONObject device = client == null ? null : devices.get(new JSONObject(client).optString("DeviceId"));
        return vaultKeys.computeIfAbsent(device == null ? "" : device.optString("user"), user -> {
            try {
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                return generator.generateKeyPair();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** An item or edit that the device encrypted end to end is kept in the clear (as the stand-in keeps items): its AES key
     *  and IV (SymmetricKey, IV) opened with the user's vault key, then its password, notes and custom values. */
    private JSONObject openEncrypted(JSONObject posted, RecordedRequest request) throws JSONException {
        if (!posted.has("SymmetricKey")) {
            return posted;
        }
        try {
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(javax.crypto.Cipher.DECRYPT_MODE, vaultKey(request).getPrivate());
            byte[] aesKey = Base64.getMimeDecoder().decode(rsa.doFinal(Base64.getMimeDecoder().decode(posted.getString("SymmetricKey"))));
            byte[] iv = Base64.getMimeDecoder().decode(rsa.doFinal(Base64.getMimeDecoder().decode(posted.getString("IV"))));
            javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(aesKey, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
            for (String field : new String[] {"Password", "Notes"}) {
                if (!posted.optString(field).isEmpty()) {
                    posted.put(field, new String(aes.doFinal(Base64.getMimeDecoder().decode(posted.getString(field))), StandardCharsets.UTF_8));
                }
            }
            JSONArray fields = posted.optJSONArray("CustomFields");
            for (int i = 0; fields != null && i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                field.put("CustomFields_Value", new String(aes.doFinal(Base64.getMimeDecoder().decode(field.getString("CustomFields_Value"))),
                        StandardCharsets.UTF_8));
            }
            posted.remove("SymmetricKey");
            posted.remove("IV");
            return posted;
        } catch (java.security.GeneralSecurityException e) {
            throw new JSONException(e.toString());
        }
    }

    /** Keeps a posted secured item under a new key, as the list hands it back. */
    private JSONObject addSecuredItem(JSONObject posted) throws JSONException {
        String key = UUID.randomUUID().toString();
        JSONObject item = new JSONObject(posted.toString())
                .put("ItemKey", key).put("_RowKey", key).put("DisplayName", posted.optString("Name"))
                .put("CanModifyItem", true).put("IsShareable", true)
                .put("Tags", posted.optJSONArray("tagnames") == null ? new JSONArray() : posted.getJSONArray("tagnames"));
        securedItems.put(key, item);
        return new JSONObject().put("success", true).put("Result", key);
    }

    /** Merges an edit (metadata, credentials or shares, keyed by sItemkey) into the kept item. */
    private boolean updateSecuredItem(JSONObject edit) throws JSONException {
        JSONObject item = securedItems.get(edit.optString("sItemkey"));
        if (item == null) {
            return false;
        }
        for (Iterator<String> keys = edit.keys(); keys.hasNext(); ) {
            String key = keys.next();
            item.put(key.equals("tagnames") ? "Tags" : key, edit.get(key));
        }
        item.put("DisplayName", item.optString("Name"));
        return true;
    }

    /** The kept item's credentials, as given (the stand-in keeps them in the clear). */
    private static JSONObject credentials(JSONObject item) throws JSONException {
        if (item == null) {
            return new JSONObject().put("success", false);
        }
        JSONArray fields = new JSONArray();
        JSONArray kept = item.optJSONArray("CustomFields");
        for (int i = 0; kept != null && i < kept.length(); i++) {
            JSONObject field = kept.getJSONObject(i);
            fields.put(new JSONObject().put("cfk", field.optString("CustomFields_Key"))
                    .put("cfv", field.optString("CustomFields_Value")).put("cfh", field.optBoolean("CustomFields_IsHidden")));
        }
        return new JSONObject().put("success", true).put("Result", new JSONObject().put("u", item.optString("Username"))
                .put("p", item.optString("Password")).put("n", item.optString("Notes")).put("ce", fields));
    }

    /** The credentials end to end encrypted for the device that sent its public key (PEM): a fresh AES key and IV, each
     *  RSA-OAEP-encrypted to that key; the password RSA-encrypted, the notes and custom values AES-encrypted; each secret
     *  as the JSON {"Password": value}. */
    private static JSONObject encryptCredentials(JSONObject plain, String publicKeyPem) throws JSONException {
        try {
            java.security.PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(
                    Base64.getMimeDecoder().decode(publicKeyPem.replaceAll("-----[A-Z ]+-----", ""))));
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
            byte[] aesKey = new byte[32];
            byte[] iv = new byte[16];
            new java.security.SecureRandom().nextBytes(aesKey);
            new java.security.SecureRandom().nextBytes(iv);
            javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(aesKey, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
            JSONObject result = plain.getJSONObject("Result");
            JSONObject sent = new JSONObject().put("u", result.optString("u"))
                    .put("skey", secret(rsa, Base64.getEncoder().encodeToString(aesKey)))
                    .put("iv", secret(rsa, Base64.getEncoder().encodeToString(iv)))
                    .put("e", secret(rsa, result.optString("p")))
                    .put("ne", secret(aes, result.optString("n")));
            JSONArray fields = new JSONArray();
            JSONArray kept = result.getJSONArray("ce");
            for (int i = 0; i < kept.length(); i++) {
                JSONObject field = kept.getJSONObject(i);
                fields.put(new JSONObject().put("cfk", field.optString("cfk")).put("cfh", field.optBoolean("cfh"))
                        .put("cfv_e", secret(aes, field.optString("cfv"))));
            }
            return new JSONObject().put("success", true).put("Result", sent.put("ce", fields));
        } catch (java.security.GeneralSecurityException e) {
            throw new JSONException(e.toString());
        }
    }

    private static String secret(javax.crypto.Cipher cipher, String value) throws JSONException, java.security.GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher.doFinal(new JSONObject().put("Password", value).toString()
                .getBytes(StandardCharsets.UTF_8)));
    }

    /** A plain SAML response naming the device and the target of the form posted, Base64 as the agent caches it. */
    private static String samlToken(String url, String form) {
        okhttp3.HttpUrl fields = okhttp3.HttpUrl.get(url).newBuilder().encodedQuery(form).build();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                + "<saml:Assertion><saml:Subject><saml:NameID>" + fields.queryParameter("DeviceID") + "</saml:NameID></saml:Subject>"
                + "<saml:Conditions><saml:AudienceRestriction><saml:Audience>" + fields.queryParameter("target")
                + "</saml:Audience></saml:AudienceRestriction></saml:Conditions></saml:Assertion></samlp:Response>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The seed kept for a web app, in the shape of the fetch answer. */
    private JSONObject totpSeed(String appKey) throws JSONException {
        JSONObject seed = totpSeeds.get(appKey);
        if (seed == null) {
            return new JSONObject().put("success", true);
        }
        return new JSONObject().put("success", true).put("Result", new JSONObject()
                .put("t", seed.optString("totpSecret"))
                .put("digits", seed.optString("digits")).put("issuer", seed.optString("issuer"))
                .put("algorithm", seed.optString("algorithm")).put("period", seed.optString("period")));
    }

    private JSONObject commands(String body) throws JSONException {
        if (!body.isEmpty()) {
            JSONObject posted = new JSONObject(body);
            acks.add(posted);
            for (String cmdUid : cmdUids(posted, new ArrayList<>())) {
                pending.remove(cmdUid);
            }
        }
        JSONObject answer = new JSONObject().put("Status", true);
        if (!pending.isEmpty()) {
            answer.put("operations", new JSONArray(pending.values()));
        }
        return answer;
    }

    /** The certificate list that the agent pins, as signed JSON: this server's own certificate. */
    private byte[] serverCertList() throws JSONException {
        try {
            JSONObject cert = new JSONObject()
                    .put("CertData", Base64.getEncoder().encodeToString(serverCert.certificate().getEncoded()))
                    .put("PublicKey", Base64.getEncoder().encodeToString(serverCert.certificate().getPublicKey().getEncoded()));
            return new JSONObject().put("HostCertificatePinningDisabled", "0")
                    .put("ServerCertInfoList", new JSONArray().put(cert)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every value under a cmdUid key, at any depth of what the agent posted. */
    private static List<String> cmdUids(Object node, List<String> found) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = object.get(key);
                if (key.equalsIgnoreCase("cmdUid") && value instanceof String) {
                    found.add((String) value);
                } else {
                    cmdUids(value, found);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                cmdUids(array.get(i), found);
            }
        }
        return found;
    }

    private String sign(byte[] content) {
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.keyPair().getPrivate()), signer.certificate()));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(signer.certificate())));
            byte[] signed = generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
            return Base64.getEncoder().encodeToString(signed);
        } catch (Exception e) {
            throw new IllegalStateException("signing failed", e);
        }
    }

    /** Passed when the nonce was handed to this device and not used yet, and the blob echoes it signed by the key it
     *  carries; else FailedAttestationServer. A nonce is used once. */
    private String attestationVerdict(JSONObject request) throws JSONException {
        List<String> issued = nonces.get(request.optString("deviceId"));
        String nonce = request.optString("nonce");
        if (issued == null || !issued.remove(nonce)) {
            return "FailedAttestationServer";
        }
        try {
            JSONObject blob = new JSONObject(new String(Base64.getMimeDecoder().decode(request.getString("measurementBlob")),
                    StandardCharsets.UTF_8));
            java.security.PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(blob.getString("publicKey"))));
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(nonce.getBytes(StandardCharsets.UTF_8));
            boolean valid = nonce.equals(blob.optString("nonce")) && verifier.verify(Base64.getDecoder().decode(blob.getString("signature")));
            return valid ? "Passed" : "FailedAttestationServer";
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return "FailedAttestationServer";
        }
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static HeldCertificate loadSigner() {
        try (InputStream in = ManagementServer.class.getResourceAsStream("signer.pem")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----")).getBytes(StandardCharsets.US_ASCII)));
            String key = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END PRIVATE KEY-----"));
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
            return new HeldCertificate(new KeyPair(cert.getPublicKey(), privateKey), cert);
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in's signer can't be read", e);
        }
    }
}
