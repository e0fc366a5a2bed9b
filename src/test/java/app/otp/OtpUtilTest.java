package app.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.prefs.PrefUtils;

/**
 * A scanned otpauth code becomes an authenticator account (AuthenticationFragment's scan result),
 * and the account's codes are the RFC 6238 ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtpUtilTest {

    // RFC 6238's SHA1 seed "12345678901234567890" in Base32.
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Before
    public void setUp() {
        PrefUtils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void scannedAccountGivesRfc6238Codes() throws Exception {
        OtpAccount account = OtpUtil.parseUri(Uri.parse(
                "otpauth://totp/ACME:alice@example.com?secret=" + SECRET + "&digits=8"));
        assertEquals("ACME", account.getIssuer());
        assertEquals("alice@example.com", account.getAccountName());
        assertEquals("Sha1", account.getAlgorithm());
        assertEquals(30, account.getPeriod());

        HotpGenerator generator = new HotpGenerator(OtpUtil.createSigner(account), account.getDigits());
        assertEquals("94287082", generator.generateCode(59 / 30));
        assertEquals("07081804", generator.generateCode(1111111109L / 30));
    }

    @Test
    public void accountOfTheEnrolledUserIsMarkedAsOwn() throws Exception {
        PrefUtils.setString("LOGINURL", "https://tenant.example.com/");
        PrefUtils.setString("LI_USERID", "u-1");
        String endpoint = Uri.encode("https://tenant.example.com/security/SubmitOathOtpCode?userUuid=u-1");
        OtpAccount own = OtpUtil.parseUri(Uri.parse(
                "otpauth://totp/me?secret=" + SECRET + "&endpointUrl=" + endpoint));
        assertEquals(1, own.getEndpointType());
        assertEquals("", own.getIssuer());
        assertEquals(6, own.getDigits());
    }

    @Test
    public void unsupportedCodesAreRefused() {
        assertThrows(OtpException.class, () -> OtpUtil.parseUri(Uri.parse(
                "otpauth://hotp/ACME:bob?secret=" + SECRET)));
        assertThrows(OtpException.class, () -> OtpUtil.parseUri(Uri.parse(
                "otpauth://totp/ACME:bob?secret=" + SECRET + "&digits=9")));
        assertThrows(OtpException.class, () -> OtpUtil.parseUri(Uri.parse(
                "otpauth://totp/ACME:bob?secret=" + SECRET + "&period=thirty")));
        assertThrows(OtpException.class, () -> OtpUtil.parseUri(Uri.parse(
                "otpauth://totp/ACME:?secret=" + SECRET)));
    }
}
