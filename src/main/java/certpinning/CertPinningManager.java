/*
 * Keeps certificate pins for the pod host and the login (vanity) host, and answers whether a
 * presented certificate matches them. A refresh fetches a record from the identity API and checks
 * its CMS signature against a signer certificate read from the app assets. Only then is the signed
 * JSON parsed into decoded certificate chunks, stored under the host key. The host keys come from
 * setServerUrl and setVanityUrl, so these must run before any refresh or check; reloadPins calls
 * them. The pin map is shared through the singleton and is used only from its synchronized
 * methods.
 */
package certpinning;

import android.content.Context;

import app.api.ApiProvider;
import app.api.IdentityApi;

import app.device.model.ChunkRecord;
import app.device.model.TokenRecord;

import app.log.LogUtil;

import app.prefs.PrefUtils;

import app.security.StreamUtils;

import identity.sdk.SdkConstants;
import identity.sdk.SdkReleaseManager;
import identity.sdk.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.encoders.Base64;

public final class CertPinningManager {
    private static final String TAG = "CertPinningManager";
    
    static {
        // Registers the Bouncy Castle provider process-wide when the class is first loaded, before
        // any signature check can run.
        Security.addProvider( new BouncyCastleProvider() );
    }
    /**
     * Pins keyed by host name, with serverHost and vanityHost selecting the entries. When both
     * hosts are equal they share one entry and the later put wins; a null host is still a usable
     * HashMap key.
     */
    private HashMap<String, TokenRecord> pinnedCerts;
    /**
     * Host part of the pod URL, or empty after a URI parse error; null until setServerUrl runs.
     */
    private String serverHost;
    private String vanityHost;
    
    private static CertPinningManager instance;
    
    private CertPinningManager() {
        pinnedCerts = new HashMap<String, TokenRecord>();
    }

    /**
     * Internal builds always get a name here. Production builds get null when pinning is off or
     * the package matches no known kind. A null name or a missing asset raises IOException, which
     * is caught and replaced by the default signer asset; if that asset is missing too, the
     * IOException leaves the method. The caller owns and closes the stream.
     */
    private InputStream loadCertificateStream(Context context) throws IOException {
        String serverCertSigner;
        if (SdkReleaseManager.isInternalBuild(context)) {
            serverCertSigner = getSignerCertName(context);
        } else {
            serverCertSigner = getProductionSignerName(context);
        }
        
        InputStream certStream = null;
        try {
            LogUtil.debug(TAG, "Loading certificate " + serverCertSigner);
            if (serverCertSigner == null) {
                throw new IOException("No signer certificate name");
            }
            certStream = context.getAssets().open(serverCertSigner);
        } catch (IOException e) {
            LogUtil.error(TAG, "Cannot find certificate for domain " + serverHost + " serverCertSigner:" + serverCertSigner);
            certStream = context.getAssets().open("default_signer.cer");
        }
        return certStream;
    }
    
    /**
     * A malformed URL yields an empty string. A URL with no authority, such as a bare word, parses
     * fine but getHost returns null for it.
     */
    private String extractHost(String urlString) {
        String hostStr = "";
        try {
            URI uri = new URI(urlString);
            hostStr = uri.getHost();
        } catch (URISyntaxException e) {
            LogUtil.warnException(TAG, e);
        }
        
        return hostStr;
    }
    
    /**
     * Lazy creation is guarded by the class lock, so concurrent first calls still share one
     * instance.
     */
    public static synchronized CertPinningManager getInstance() {
        if(instance == null)
            instance = new CertPinningManager();
        return instance;
    }
    
    /**
     * Package kinds are tested in order, so the first match wins. Returns null when the
     * PIN_PROD_SERVER preference (default true) is off or no kind matches.
     */
    private String getProductionSignerName(Context context) {
    	boolean sCertPinningEnabled = PrefUtils.getBoolean("PIN_PROD_SERVER", true);
        
        LogUtil.debug(TAG, "Production cert pinning enabled:" + sCertPinningEnabled);
        if (sCertPinningEnabled) {
            if (SdkReleaseManager.isAlternateMdmPackage(context)) {
            	return "idaptive_signer.cer";
            } else if (SdkReleaseManager.isMdmPackage(context)) {
            	return "telravio_signer.cer";
            } else if (SdkReleaseManager.isEmmPackage(context)) {
            	return "samsung_signer.cer";
            } else if (SdkReleaseManager.isSsoPackage(context)) {
            	return "avg_signer.cer";
            } 
        }
        return null;
    }
    
    /**
     * Never returns null: it falls back to the default signer asset, so internal builds do not
     * take the null path in loadCertificateStream.
     */
    private String getSignerCertName(Context context) {
    	String serverCertSigner = "default_signer.cer";
    	String signerName = getProductionSignerName(context);
    	if( signerName != null) {
    		
    		serverCertSigner = signerName;
    	}
        return serverCertSigner;
    }
    
    /**
     * The flag is set only for the exact string "1"; any other value or a missing key gives false.
     * The chunk list is always replaced, so old pins never survive a successful refresh. When
     * neither the list nor the single legacy object is present, it stays empty.
     */
    private void applyServerCertConfig(TokenRecord record, JSONObject tokenJson) {
        String hostCertPinningDisabled = tokenJson.optString("HostCertificatePinningDisabled");
        record.expanded = "1".equals(hostCertPinningDisabled);

        JSONArray serverCertInfoList = tokenJson.optJSONArray("ServerCertInfoList");
        record.chunks = new ArrayList<ChunkRecord>(); 
        if(serverCertInfoList == null) {
        	LogUtil.info(TAG, "ServerCertInfoList is missing so retreiving old data");
        	JSONObject serverCertInfo = tokenJson.optJSONObject("ServerCertInfo");
            if(serverCertInfo != null) {
                ChunkRecord chunk = new ChunkRecord();
                String keyData = serverCertInfo.optString("CertData");
                chunk.mimeType = keyData;
                // CertData is Base64 text, and the decoded bytes are what isCertPinned compares
                // byte for byte with the presented certificate.
                byte[] bytes = Base64.decode(chunk.mimeType);
                chunk.data = bytes;
                chunk.fileName = serverCertInfo.optString("PublicKey");
                record.chunks.add(chunk);
            }            
        } else {    	
	        // A non-object entry is logged and skipped, so the remaining entries still load.
	        for(int i=0; i<serverCertInfoList.length(); i++) {
	        	try {
	        	JSONObject cert = serverCertInfoList.getJSONObject(i);	            
                ChunkRecord chunk = new ChunkRecord();
                chunk.mimeType = cert.optString("CertData");
                byte[] bytes = Base64.decode(chunk.mimeType);
                chunk.data = bytes;
                chunk.fileName = cert.optString("PublicKey");
                record.chunks.add(chunk);
                } catch (JSONException e) {
                	LogUtil.warnException(TAG, e);
                }
	        }	  
        }
        
                
    }

    /**
     * Returns true only when heading decodes to CMS signed data with at least one signer and every
     * signer verifies with the asset certificate's public key; only then is the record filled. Any
     * parse, certificate or verification exception is logged and yields false. The asset stream is
     * closed on every path.
     */
    private boolean verifyCertSignature(final Context context, TokenRecord record) {
        if(record == null)
            return false;
        InputStream certStream = null;
        try {
            certStream = loadCertificateStream(context);
            CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");

            X509Certificate cert = (X509Certificate) certificatefactory.generateCertificate(certStream); 
            //Get Signature
            
            //heading is Base64 encoded
            String heading = record.heading;
            
            byte[] bytes = Base64.decode(heading);
            
            // After Base64 decoding, heading must be encoded CMS; otherwise a CMSException ends
            // the check with false.
            CMSSignedData signedData = new CMSSignedData(bytes);
            
            SignerInformationStore signerInformationStore = signedData.getSignerInfos();
            Collection<SignerInformation> listOfSignerInfo = signerInformationStore.getSigners();
            // An empty signer set would pass the loop below without any check, so it is rejected
            // here.
            if (listOfSignerInfo.isEmpty()) {
                LogUtil.info(TAG, "Verify certificate signature failed");
                return false;
            }
            for (SignerInformation information : listOfSignerInfo){
               SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider( SdkConstants.tag ).build(cert.getPublicKey());                    
               if(!information.verify(verifier)) {
            	   LogUtil.info(TAG, "Verify certificate signature failed");
            	   return false;
               }
            }
            //Retrieving signed content
            //content is not encoded, it's plain JSON document
            byte[] signedContent = (byte[])signedData.getSignedContent().getContent();

            JSONObject tokenJson = new JSONObject(new String(signedContent));          
            applyServerCertConfig(record, tokenJson);
            LogUtil.info(TAG, "Verify certificate signature successful.");
            return true;
        } catch(OperatorCreationException e) {
            LogUtil.warnException(TAG, e);
        } catch(CertificateException e) {
            LogUtil.warnException(TAG, e);
        } catch( CMSException e ) {
            LogUtil.warnException(TAG, e);
        } catch (JSONException e) {
            LogUtil.warnException(TAG, e);
        } catch (IOException e) {
            LogUtil.warnException(TAG, e);
        } 
        finally {
            StreamUtils.closeQuietly(certStream);
        }
        return false;
    }
    
    /**
     * A verified record replaces the vanity entry, while a failed check clears the whole map,
     * including the server pin. When the server reports failure (visible false) or the call
     * throws, the map is left as it was and false is returned.
     */
    public synchronized boolean refreshVanityCerts(Context context) {
        LogUtil.info(TAG, "Refreshing Vanity certs.");
        boolean ret = false;
        try {
            IdentityApi apiProvider = ApiProvider.getInstance(context);
            TokenRecord record = apiProvider.getServerConfig();
            if(record.visible) {
                ret = verifyCertSignature(context, record);
                if(ret) {
                    pinnedCerts.put(vanityHost, record);
                }
                else {
                    pinnedCerts.clear();
                }
            }
            else {
                LogUtil.warn(TAG, "Server returns failed for vanity cert.");
            }
        } catch (ValidationException e) {
        	LogUtil.errorException(TAG, e);
        } catch (JSONException e) {
        	LogUtil.errorException(TAG, e);
        } catch (IOException e) {
        	LogUtil.errorException(TAG, e);
        } 
        
        return ret;
    }
    
    /**
     * Returns true when the ENABLE_CERT_PINNING preference is off. Otherwise it is true only if
     * the server host has a record whose expanded flag is set; a missing record gives false.
     */
    public synchronized boolean isPinningActive() {
        TokenRecord hostCert = pinnedCerts.get(serverHost);
        boolean enabled = PrefUtils.getBoolean("ENABLE_CERT_PINNING", true);
        if(!enabled) {
            LogUtil.debug(TAG, "Client settings cert pinning disabled");
            return true;
        }
        
        if(hostCert == null || !hostCert.expanded)
            return false;
        else
            return true;
    }
    
    /**
     * A set expanded flag on the server record accepts any certificate. Otherwise the bytes must
     * equal a chunk of the server record, then of the vanity record. With no server record nothing
     * is accepted, even if the vanity record matches. Example: with server chunks [A] and vanity
     * chunks [B], cert B misses the first loop, pinned stays false, and the second loop sets it
     * true.
     */
    public synchronized boolean isCertPinned(byte[] cert) {
        TokenRecord hostCert = pinnedCerts.get(serverHost);
        TokenRecord vanityCert = pinnedCerts.get(vanityHost);
        boolean pinned = false;
        if(hostCert != null) {
            if(hostCert.expanded) {
                return true;
            }
            if(hostCert.chunks != null) {
	            for(int i=0; i< hostCert.chunks.size(); i++) {
	            	ChunkRecord chunk = hostCert.chunks.get(i);
	            	pinned = Arrays.equals(chunk.data,  cert);
	            	if(pinned)
	            		break;
	            }
            }
            if(!pinned && vanityCert != null && vanityCert.chunks != null) {
                for(int i=0; i< vanityCert.chunks.size(); i++) {
                	ChunkRecord chunk = vanityCert.chunks.get(i);
                	pinned = Arrays.equals(chunk.data,  cert);
                	if(pinned)
                		break;
                }
            }
        }
        return pinned;
    }
    
    /**
     * Returns true at once when client pinning is off, leaving the map untouched. When the hosts
     * differ, the vanity refresh also runs, even after a server failure, and the result is true
     * only if both succeed. The vanity call sits on the left of the && so short-circuiting never
     * skips it; if it fails it clears the server pin as well.
     */
    public synchronized boolean refreshServerCert(Context context) {
        LogUtil.info(TAG, "Refreshing server cert.");
        boolean ret = false;
        boolean enabled = PrefUtils.getBoolean("ENABLE_CERT_PINNING", true);
        if(!enabled) {
            LogUtil.debug(TAG, "Client setting cert pinning disabled");
            return true;
        }
        
        try {
	        	IdentityApi apiProvider = ApiProvider.getInstance(context);
            TokenRecord record = apiProvider.getServerCert();
            if(record.visible) {
                ret = verifyCertSignature(context, record);
                if(ret)
                    pinnedCerts.put(serverHost, record);
                else
                    pinnedCerts.clear();
            }
            else {
                LogUtil.warn(TAG, "Server returns failed for getting server cert.");
            }
        } catch (ValidationException e) {
        	LogUtil.errorException(TAG, e);
        } catch (JSONException e) {
        	LogUtil.errorException(TAG, e);
        } catch (IOException e) {
        	LogUtil.errorException(TAG, e);
        } 
        // StringUtils treats two null hosts as equal, so the vanity refresh is then skipped.
        if(!StringUtils.equalsIgnoreCase(serverHost, vanityHost)) {
            LogUtil.info(TAG, serverHost + " does not match " + vanityHost);
            ret = refreshVanityCerts(context) && ret;
        }
        
        return ret;
    }
    
    /**
     * Drops the pins and fetches them again for the server and login (vanity) URLs now in the
     * settings, e.g. after the login URL was changed.
     */
    public synchronized boolean reloadPins(Context context) {
        // Clearing first means that when a refresh fails or the server reports failure, no pins
        // from the previous URLs remain.
        pinnedCerts.clear();
        String loginUrl = PrefUtils.getString("LOGINURL", "");
        String podUrl = PrefUtils.getString("POD_URL", "");
        setVanityUrl(loginUrl);
        // With no pod URL the login URL is used for both, so the hosts match and only the server
        // refresh runs.
        setServerUrl(podUrl.isEmpty() ? loginUrl : podUrl);
        return refreshServerCert(context);
    }

    /**
     * Takes a full URL, not a bare host; only its parsed host part is kept.
     */
    public void setServerUrl(String host) {
        serverHost = extractHost(host);
    }
    
    /**
     * Entries stored under an earlier vanity host stay in the map until the next clear, but
     * lookups use the new key at once.
     */
    public void setVanityUrl(String vanityUrl) {
        vanityHost = extractHost(vanityUrl);
    }
}
