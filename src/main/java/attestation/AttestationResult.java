package attestation;

import java.io.ByteArrayInputStream;

import org.spongycastle.util.encoders.Hex;

import app.log.IoUtils;
import app.log.LogUtil;

public class AttestationResult {
    private String attestationHex;

    public AttestationResult(byte[] message) {
        if (message != null) {
            parseResponse(message);
        }
    }

    /**
     * Parse the response message header, then the data block that follows it.
     */
    private void parseResponse(byte[] message) {
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(message);
            int existCode = bis.read();         //read existCode
            bis.skip(bis.read());               //skip a length-prefixed field
            int version = bis.read();           //read version
            LogUtil.debug("AttestationResult", "existCode: "+existCode + " version: "+version);
            int length = readLength(bis);
            if (length > 0) {
                byte[] data = new byte[length];
                bis.read(data, 0, length);
                parseData(data);
            }
        } catch (Exception e) {
            LogUtil.errorWithCause("AttestationResult", "parse", e);
        }
        IoUtils.closeQuietly(bis);
    }

    /**
     * Parse tagged entries from the data and keep the value of tag 3.
     */
    private void parseData(byte[] data) {
        if (data == null) {
            LogUtil.warn("AttestationResult", "data is null");
            return;
        }
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(data);
            int tag;
            while ((tag = bis.read()) != -1) {
                int length = readLength(bis);
                if (length < 0) {
                    LogUtil.warn("AttestationResult", "Format incorrect. " + length);
                    break;
                }
                if (tag == 0x03) {
                    byte[] value = new byte[length];
                    bis.read(value, 0, length);
                    // keep the attestation content as a hex string
                    attestationHex = Hex.toHexString(value);
                    break;
                } else {
                    //skip the data we don't need
                    bis.skip(length);
                }
            }
        } catch (Exception e) {
            LogUtil.warnWithCause("AttestationResult", "parseData", e);
        }
        IoUtils.closeQuietly(bis);
    }

    /**
     * Read the length of data. Data count is represented as 2 bytes in UShort.
     */
    private int readLength(ByteArrayInputStream bis) {
        int lengthMSB = bis.read();
        int lengthLSB = bis.read();
        if (lengthMSB == -1 || lengthLSB == -1) {
            return -1;
        }
        return ((lengthMSB & 0xFF) << 8) | (lengthLSB & 0xFF);
    }

    public String getAttestationHex() {
        return attestationHex;
    }

}
