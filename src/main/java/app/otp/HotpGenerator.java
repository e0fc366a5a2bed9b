/*
 * Turns a counter or raw bytes into a fixed-length numeric pass code: the injected Signer signs
 * the input, four bytes picked by the signature's last nibble become a big-endian int, and that
 * int is cut to the configured number of decimal digits and zero-padded.
 */
package app.otp;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public class HotpGenerator {

    // Powers of ten used to cut the code down to the pass code length.
    private static final int[] POWERS_OF_TEN = { 1, 10, 100, 1000, 10000,
            100000, 1000000, 10000000, 100000000, 1000000000 };

    /**
     * This interface allows the HOTP generator to be agnostic of the actual
     * crypto used to generate the HMAC signature.
     */
    interface Signer {
        byte[] sign(byte[] bytes) throws GeneralSecurityException;
    }

    private final Signer signer;
    private final int passCodeLength;

    public HotpGenerator(Signer signer, int passCodeLength) {
        if (passCodeLength < 0 || passCodeLength > 9) {
            throw new IllegalArgumentException(
                    "PassCodeLength must be between 1 and 9 digits.");
        }
        this.signer = signer;
        this.passCodeLength = passCodeLength;
    }

    /**
     * Reads four bytes from offset as a big-endian int; with a 20-byte signature the largest
     * offset, 15, reads bytes 15 to 18, and a signature too short for offset plus four ends in
     * IllegalStateException.
     */
    private int readTruncatedInt(byte[] signed, int offset) {
        DataInput in = new DataInputStream(new ByteArrayInputStream(signed,
                offset, signed.length - offset));
        try {
            return in.readInt();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private String zeroPad(int code) {
        String padded = Integer.toString(code);
        for (int i = padded.length(); i < passCodeLength; i++) {
            padded = "0" + padded;
        }
        return padded;
    }

    public String generateCode(long counter) throws GeneralSecurityException {
        byte[] toEncode = ByteBuffer.allocate(8).putLong(counter).array();
        return generateCodeFromBytes(toEncode);
    }

    public String generateCodeFromBytes(byte[] bytes) throws GeneralSecurityException {
        byte[] signed = signer.sign(bytes);
        // The low nibble of the last byte gives an offset from 0 to 15; a last byte of 0x5A gives
        // 10.
        int offset = signed[signed.length - 1] & 0xF;
        int code = readTruncatedInt(signed, offset);
        code &= 0x7FFFFFFF;
        // With the sign bit cleared, 1357872921 and length 6 leave 872921, and zeroPad turns a
        // shorter result such as 4321 into 004321.
        code %= POWERS_OF_TEN[passCodeLength];
        return zeroPad(code);
    }
}
