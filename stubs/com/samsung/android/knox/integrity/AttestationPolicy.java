/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.integrity.AttestationPolicy): a plain device model for builds and tests, not the maker's code.
   The device answers an attestation request with the KNOX_ATTESTATION_RESULT broadcast. Its blob is the nonce signed
   (SHA256withECDSA) by a key that this device makes once, with that key's public part: JSON {nonce, signature, publicKey},
   Base64 values. RESULT 0 on success, -1 when signing fails. */
package com.samsung.android.knox.integrity;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class AttestationPolicy {
    private static KeyPair deviceKey;
    private final Context context;

    public AttestationPolicy(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void startAttestation(String nonce) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT");
        intent.setPackage(context.getPackageName());
        try {
            KeyPair key = key();
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(key.getPrivate());
            signer.update(String.valueOf(nonce).getBytes(StandardCharsets.UTF_8));
            JSONObject blob = new JSONObject();
            blob.put("nonce", nonce);
            blob.put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            blob.put("publicKey", Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
            intent.putExtra("com.samsung.android.knox.intent.extra.RESULT", 0);
            intent.putExtra("com.samsung.android.knox.intent.extra.ATTESTATION_DATA", blob.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            intent.putExtra("com.samsung.android.knox.intent.extra.RESULT", -1);
        }
        context.sendBroadcast(intent);
    }

    private static synchronized KeyPair key() throws java.security.GeneralSecurityException {
        if (deviceKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            deviceKey = generator.generateKeyPair();
        }
        return deviceKey;
    }
}
