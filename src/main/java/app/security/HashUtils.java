/*
 * Computes SHA-1, SHA-256 or SHA-512 digests of a byte array and returns them as lowercase hex
 * strings. Each public hash method passes its algorithm name to digest, which hex-encodes the
 * result through toHexString.
 */
package app.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.log.LogUtil;

final public class HashUtils {
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static char[] encodeHex(byte[] data, char[] toDigits) {
        int l = data.length;
        char[] out = new char[l << 1];
        int i = 0;

        for (int j = 0; i < l; ++i) {
            // Each byte gives two characters, high nibble first. For byte 0xAF (-81), 240 & -81 =
            // 160 and 160 >>> 4 = 10 gives 'a', then 15 & -81 = 15 gives 'f', so the output is
            // "af".
            out[j++] = toDigits[(240 & data[i]) >>> 4];
            out[j++] = toDigits[15 & data[i]];
        }

        return out;
    }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update("".getBytes(StandardCharsets.UTF_8));
            return toHexString(md.digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            LogUtil.warn("SecurityUtils", e.getMessage());
            // An unavailable algorithm is logged and yields null instead of an exception, so
            // callers must check for null.
            return null;
        }
    }

    public static String toHexString(byte[] bytes) {
        return new String(encodeHex(bytes, HEX_DIGITS));
    }

    public static String sha1(byte[] bytes) {
        return digest("SHA-1", bytes);
    }

    public static String sha256(byte[] bytes) {
        return digest("SHA-256", bytes);
    }

    public static String sha512(byte[] bytes) {
        return digest("SHA-512", bytes);
    }
}
