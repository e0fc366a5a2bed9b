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
    private JSONObject settings = new JSONObject();
    private JSONArray apps = new JSONArray();
    private final Map<String, byte[]> binaries = new LinkedHashMap<>();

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

    /** The tenant's settings, answered to the agent's reports (UpdateDevSettings, ObtainDevSettings). */
    public synchronized void settings(JSONObject given) {
        settings = given;
    }

    /** The tenant's app catalogue (web and mobile apps), answered to GetAllApps. */
    public synchronized void apps(JSONArray given) {
        apps = given;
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
        received.computeIfAbsent(route, k -> new ArrayList<>()).add(body);
        if (route.startsWith("/binaries/") && binaries.containsKey(route.substring(10))) {
            return new MockResponse().setBody(new okio.Buffer().write(binaries.get(route.substring(10))));
        }
        try {
            switch (route) {
                case "/uprest/generateappbinaryurl":
                case "/uprest/generateappbinaryinfo": {
                    String key = java.net.URLDecoder.decode(body.replaceFirst("^appkey=", ""), "UTF-8").toLowerCase();
                    return json(new JSONObject().put("success", binaries.containsKey(key)).put("Result", url() + "binaries/" + key));
                }
                case "/mobile/fastandroidenrollv2":
                    return json(enroll(new JSONObject(body)));
                case "/iosapprest/handleclientappcommands":
                    return json(commands(body));
                case "/mobile/getsignedservercert":
                    return json(new JSONObject().put("success", true).put("Result", sign(serverCertList())));
                case "/iosapprest/updatedevsettings":
                case "/iosapprest/obtaindevsettings":
                    return json(new JSONObject(settings.toString()).put("success", true));
                case "/iosapprest/getallapps":
                    return json(new JSONObject().put("success", true)
                            .put("Result", new JSONObject().put("Apps", apps).put("Tags", new JSONArray())));
                case "/uprest/addsecureditem":
                    return json(addSecuredItem(new JSONObject(body)));
                case "/uprest/getsecureditemsdata":
                    return json(new JSONObject().put("success", true).put("Result",
                            new JSONObject().put("SecuredItems", new JSONArray(securedItems.values()))));
                case "/uprest/deletesecureditem":
                    return json(new JSONObject().put("success",
                            securedItems.remove(new JSONObject(body).optString("sItemKey")) != null));
                case "/uprest/savetotpseedforapp": {
                    JSONObject seed = new JSONObject(body);
                    totpSeeds.put(seed.optString("appkey"), seed);
                    return json(new JSONObject().put("success", true));
                }
                case "/oath/saveprofile": {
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
                case "/iosapprest/announceunenroll":
                    devices.clear();
                    return json(new JSONObject().put("success", true));
                default:
                    // Reports, logs and the other posts are kept as received (received()).
                    return json(new JSONObject().put("success", true));
            }
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    private JSONObject enroll(JSONObject device) throws JSONException {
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
                // the enterprise licence key handed to a Knox device, which the device's licence server then judges
                .put("ELMLicenseKey", "stand-in-" + UUID.nameUUIDFromBytes(udid.getBytes(StandardCharsets.UTF_8)))
                .put("ELMLicenseChecksum", Integer.toHexString(udid.hashCode()));
        return new JSONObject().put("success", true).put("Result", result);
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
