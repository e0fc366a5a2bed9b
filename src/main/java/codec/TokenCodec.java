package codec;

import app.cipher.CipherController;

/**
 * SAML tokens kept in the preferences are stored encrypted with the app's cipher.
 */
public final class TokenCodec {
    private TokenCodec() {
    }

    public static String encode(String token) {
        return token == null ? null : CipherController.getInstance().encrypt(token);
    }

    public static String decode(String encoded) {
        return encoded == null ? null : CipherController.getInstance().decrypt(encoded);
    }
}
