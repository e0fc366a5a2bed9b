package blob;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The attestation data the device hands back with KNOX_ATTESTATION_RESULT: a JSON object whose "nonce" echoes the
 * nonce the attestation was started with (the rest is checked by the server).
 */
public class AttestationBlob {
    private final String nonce;

    public AttestationBlob(byte[] data) {
        String value = null;
        if (data != null) {
            try {
                value = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("nonce", null);
            } catch (JSONException e) {
                value = null;
            }
        }
        this.nonce = value;
    }

    /** The nonce the blob attests, or null when the blob can't be read. */
    public String getNonce() {
        return nonce;
    }
}
