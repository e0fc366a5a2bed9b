/*
 * Static helpers for the TOTP accounts of an authenticator. parseUri builds and checks an account
 * from an otpauth URI. refreshCode and refreshCodeLocal work out the current time window and
 * regenerate the code through generateOtp, which uses an HMAC signer from createSigner over the
 * Base32-decoded secret. The remaining methods serialize accounts, compare them with the stored
 * login host and user id, and send codes or account data through the shared IdentityApi.
 */
package app.otp;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.telravio.directcontrol.IdentityApplication;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.device.model.ConfigRecord;
import app.device.model.ListRecord;
import app.device.model.VersionRecord;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.security.AppUtils;
import app.security.HashUtils;
import app.log.LogUtil;
import app.prefs.PrefUtils;

import identity.sdk.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OtpUtil {

  private static final String TAG = "OTPUtil";

  /**
   * Maps the stored algorithm name case-insensitively to a JCA Mac name; an unknown or null name
   * is logged and returns null, which createSigner turns into NoSuchAlgorithmException.
   */
  private static String toHmacAlgorithm(String algorithm) {
    String result = null;
    if (StringUtils.equalsIgnoreCase("Sha1", algorithm)) {
      result = "HmacSha1";
    } else if (StringUtils.equalsIgnoreCase("Sha256", algorithm)) {
      result = "HmacSha256";
    } else if (StringUtils.equalsIgnoreCase("Sha512", algorithm)) {
      result = "HmacSha512";
    } else if (StringUtils.equalsIgnoreCase("Md5", algorithm)) {
      result = "HmacMD5";
    } else {
      LogUtil.error(TAG, "unknown algorithm: " + algorithm);
    }
    return result;
  }

  /**
   * Builds the upload body; any missing required field throws OtpException. Digits and period use
   * -1 to mean unset. Uuid is sent only when it is not blank, and Usage only for the two known
   * values.
   */
  private static JSONObject accountToJson(OtpAccount account) throws JSONException, OtpException {
    JSONObject body = new JSONObject();
    String accountUuid = account.getUuid();
    if (StringUtils.isNotBlank(accountUuid)) {
      body.put("Uuid", accountUuid);
    }
    body.put("Issuer", account.getIssuer());

    String accountName = account.getAccountName();
    if (StringUtils.isBlank(accountName)) {
      throw new OtpException("missing account name");
    }
    body.put("AccountName", accountName);

    String secret = account.getBase32Secret();
    if (StringUtils.isBlank(secret)) {
      throw new OtpException("missing secret");
    }
    body.put("Base32Secret", secret);

    String algo = account.getAlgorithm();
    if (StringUtils.isBlank(algo)) {
      throw new OtpException("missing algorithm");
    }
    body.put("Algorithm", algo);

    int digits = account.getDigits();
    if (digits == -1) {
      throw new OtpException("missing digits");
    }
    body.put("Digits", digits);

    int period = account.getPeriod();
    if (period == -1) {
      throw new OtpException("missing period");
    }
    body.put("Period", period);

    if (account.getUsage() == OtpAccount.Usage.OfflineOtp) {
      body.put("Usage", "OfflineOtp");
    } else if (account.getUsage() == OtpAccount.Usage.ThirdPartyClient) {
      body.put("Usage", "ThirdPartyClient");
    }

    String type = account.getType();
    if (StringUtils.isBlank(type)) {
      throw new OtpException("missing type");
    }
    body.put("Type", type);
    body.put("AuthEndPointUrl", account.getAuthEndPointUrl());

    return body;
  }

  /**
   * Sends the given uuids as a "Uuids" array in one JSON post and returns the server's JSON reply.
   */
  public static JSONObject fetchAccountsByUuids(Context context, ArrayList<String> uuids)
      throws JSONException, ValidationException, IOException {
    IdentityApi api = ApiProvider.getInstance(context);
    JSONObject postData = new JSONObject();
    JSONArray uuidList = new JSONArray();
    for (String uuid : uuids) {
      uuidList.put(uuid);
    }
    postData.put("Uuids", uuidList);
    return api.postForJson(postData);
  }

  /**
   * Returns the seconds left before the current code expires, or the full period when there is
   * no code yet.
   */
  public static int remainingSeconds(OtpAccount otp) {
    if (!StringUtils.isBlank(otp.getOtpCode())) {
      // The current window ends at (counter + 1) * period seconds; with counter 100, period 30 and
      // the clock at 3021 s, this gives 3030 - 3021 = 9.
      return (int) (((otp.getCounter() + 1) * otp.getPeriod()) - ( System.currentTimeMillis() / 1000));
    } else {
      return otp.getPeriod();
    }
  }

  /**
   * The host comes from POD_URL, or from LOGINURL when that is blank; both the host and the user
   * id must be present to build host/security/SubmitOathOtpCode?userUuid=<id>.
   */
  public static String getSubmitOtpEndpoint() {
    String hostUrl = PrefUtils.getString("POD_URL", null);
    if (StringUtils.isBlank(hostUrl)) {
      hostUrl = PrefUtils.getString("LOGINURL", null);
    }
    String userId = PrefUtils.getString("LI_USERID", null);
    if (StringUtils.isNoneBlank(hostUrl, userId)) {
      return Uri.parse(hostUrl).buildUpon().appendPath("security").appendPath("SubmitOathOtpCode")
          .appendQueryParameter("userUuid", userId).build().toString();
    } else {
      LogUtil.error(TAG, "url: " + hostUrl + " userID " + userId + " is Null");
      return null;
    }
  }

  /**
   * Keeps every account whose secret string equals the starting account's, including the starting
   * account itself if it is in the list. blockingGet makes the Rx pipeline run synchronously on
   * the caller's thread.
   */
  public static List<String> findDuplicateAccounts(List<OtpAccount> otpList,
                                                   OtpAccount startingOtp) {
    List<String> duplicateAccounts;

    OtpAccount[] otpArray = new OtpAccount[otpList.size()];

    otpList.toArray(otpArray);

    duplicateAccounts =
        Observable.fromArray(otpArray).filter(otp -> hasSameSecret(startingOtp, otp))
            .map(OtpAccount::getUuid).toList().blockingGet();

    LogUtil.debug(TAG, "filterOtpAccounts: getDuplicateAccountUuids");

    return duplicateAccounts;
  }

  /**
   * Logs a SHA-256 digest of the code rather than the code itself; a null code would throw before
   * hashing.
   */
  private static void logOtpHash(OtpAccount otpAccount) {
    try {
      LogUtil.info(TAG, "the otp code in hash is: "
          + HashUtils.sha256(otpAccount.getOtpCode().getBytes("utf-8")));
    } catch (UnsupportedEncodingException e) {
      LogUtil.errorWithCause(TAG, "failed to get the code in hash", e);
    }
  }

  /**
   * Generates the code from the account that the app component looks up by uuid, not from any
   * object the caller holds.
   */
  private static String generateCodeForUuid(String otpAccountUuid) {
    return generateOtpForAccount(IdentityApplication.getInstance().getAppComponent().getAccount(otpAccountUuid));
  }

  private static String generateCurrentCode(OtpAccount otpAccount) {
    return generateOtpForAccount(otpAccount);
  }

  /**
   * Gets the profile list for the device.
   */
  public static ListRecord getProfileList(Context context)
      throws ValidationException,
      IOException, JSONException {
    return ApiProvider.getInstance(context)
        .getProfileListForDevice();
  }

  /**
   * Throws if the secret does not decode or the algorithm is unknown. The returned signer holds
   * one initialized Mac, and doFinal resets it after each call, so the signer can be used again.
   */
  public static HotpGenerator.Signer createSigner(OtpAccount otpAccount)
      throws
      Base32.DecodingException, NoSuchAlgorithmException, InvalidKeyException {
    // Decode the key from the Base32 encoded string
    byte[] keyInBytes = Base32.decode(otpAccount.getBase32Secret().replace("=", ""));
    String hmacAlgorithm = toHmacAlgorithm(otpAccount.getAlgorithm());
    if (hmacAlgorithm == null) {
      throw new NoSuchAlgorithmException("unknown algorithm: " + otpAccount.getAlgorithm());
    }
    final Mac mac = Mac.getInstance(hmacAlgorithm);
    SecretKeySpec macKey = new SecretKeySpec(keyInBytes, "");
    mac.init(macKey);
    return new HotpGenerator.Signer() {
      @Override
      public byte[] sign(byte[] hash) {
        return mac.doFinal(hash);
      }
    };
  }

  /**
   * Plain concatenation, so the endpoint is expected to carry a query already: "...?userUuid=u"
   * becomes "...?userUuid=u&otpCode=123456". Nothing is URL-encoded.
   */
  public static String buildSubmitOtpUrl(OtpAccount otpAccount) {
    if (StringUtils.isNoneBlank(otpAccount.getAuthEndPointUrl()) && StringUtils
        .isNoneBlank(otpAccount.getOtpCode())) {
      return otpAccount.getAuthEndPointUrl() + "&otpCode=" + otpAccount.getOtpCode();
    } else {
      LogUtil.info(TAG, "getSubmitOtpUrl is null");
      return null;
    }
  }

  /**
   * True only when the account endpoint's host matches the login host and its userUuid parameter
   * matches the stored user id, both compared case-insensitively. A blank endpoint, host or user
   * id gives false.
   */
  public static boolean isSameHostAccount(OtpAccount otpAccount) {
    String endpointUrl = otpAccount.getAuthEndPointUrl();
    if (StringUtils.isBlank(endpointUrl)) {
      return false;
    }
    String hostUrl = PrefUtils.getString("POD_URL", null);
    if (StringUtils.isBlank(hostUrl)) {
      hostUrl = PrefUtils.getString("LOGINURL", null);
    }
    String userId = PrefUtils.getString("LI_USERID", null);
    if (StringUtils.isNoneBlank(hostUrl, userId)) {
      Uri loginUri = Uri.parse(hostUrl);
      Uri accountUri = Uri.parse(endpointUrl);
      String accountUserId = accountUri.getQueryParameter("userUuid");
      if (StringUtils.equalsIgnoreCase(loginUri.getHost(), accountUri.getHost())
          && StringUtils.equalsIgnoreCase(userId, accountUserId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Requires a supported server version and an endpoint, and excludes offline-only accounts.
   */
  public static boolean isSubmittable(OtpAccount otpAccount) {
    return AppUtils.isSupportedVersion17_7()
        && StringUtils.isNotBlank(otpAccount.getAuthEndPointUrl()) && otpAccount
        .getUsage() != OtpAccount.Usage.OfflineOtp;
  }

  /**
   * Declared to throw Exception so that it can serve as an RxJava filter predicate.
   */
  private static boolean hasSameSecret(OtpAccount startingOtp,
                                       OtpAccount otp) throws Exception {
    return otp.getBase32Secret()
        .equals(startingOtp.getBase32Secret());
  }

  /**
   * Builds a generator from the account's signer and digit count and asks it for the code at the
   * given counter. Any of the caught errors is logged and yields null instead of a code.
   */
  private static String generateOtp(OtpAccount otpAccount, long counter) {
    String code = null;
    try {
      HotpGenerator.Signer macSigner = createSigner(otpAccount);
      HotpGenerator hotpGenerator = new HotpGenerator(macSigner, otpAccount.getDigits());
      code = hotpGenerator.generateCode(counter);
    } catch (Base32.DecodingException e) {
      LogUtil.errorException(TAG, e);
    } catch (NoSuchAlgorithmException e) {
      LogUtil.errorException(TAG, e);
    } catch (InvalidKeyException e) {
      LogUtil.errorException(TAG, e);
    } catch (GeneralSecurityException e) {
      LogUtil.errorException(TAG, e);
    } catch (IllegalStateException e) {
      LogUtil.errorException(TAG, e);
    }

    return code;
  }

  /**
   * Checks the URI in order: scheme, type, secret, algorithm, digits, period, label. The first
   * failure is logged and thrown as OtpException. Defaults are Sha1, 6 digits and a 30 second
   * period.
   */
  public static OtpAccount parseUri(Uri uri) throws OtpException, JSONException {
    String scheme = uri.getScheme();
    if (!StringUtils.equalsIgnoreCase(scheme, "otpauth")) {
      LogUtil.error(TAG, "The uri doesn't follow the otp scheme expected : otpauth but " + scheme);
      throw new OtpException(
          "The uri doesn't follow the otp scheme expected : otpauth but " + scheme);
    }
    OtpAccount otpAccount = new OtpAccount();
    String authority = uri.getAuthority();

    if (StringUtils.equalsIgnoreCase("Hotp", authority)) {
      LogUtil.error(TAG, "HOTP is not supported");
      throw new OtpException("HOTP is not supported");
    } else if (StringUtils.equalsIgnoreCase("Totp", authority)) {
      // Normalizes the type, so "TOTP" is stored as "Totp", which generateOtpForAccount compares
      // against.
      otpAccount.setType(StringUtils.capitalize(authority.toLowerCase()));
    } else {
      LogUtil.error(TAG, "unknown oath type: " + authority + ", it should be TOTP");
      throw new OtpException("unknown oath type: " + authority + ", it should be TOTP");
    }

    LogUtil.info(TAG, "type: " + otpAccount.getType());

    String secret = uri.getQueryParameter("secret");
    // isValidLength only requires at least two characters; the Base32 content is not checked until
    // a code is generated.
    if (StringUtils.isBlank(secret) || !isValidLength(secret)) {
      LogUtil.error(TAG, "invalid secret");
      throw new OtpException("invalid secret");
    }
    otpAccount.setBase32Secret(secret);

    String algorithm = uri.getQueryParameter("algorithm");
    if (StringUtils.isBlank(algorithm)) {
      // Default algorithm
      otpAccount.setAlgorithm("Sha1");
    } else {
      // "SHA256" becomes "Sha256", the form that toHmacAlgorithm matches.
      otpAccount.setAlgorithm(StringUtils.capitalize(algorithm.toLowerCase()));
    }

    LogUtil.info(TAG, "Algorithm: " + otpAccount.getAlgorithm());

    String digits = uri.getQueryParameter("digits");
    if (StringUtils.isBlank(digits)) {
      // Default number of digits
      otpAccount.setDigits(6);
    } else {
      int intDigits;
      try {
        intDigits = Integer.valueOf(digits);
      } catch (NumberFormatException e) {
        LogUtil.error(TAG, "invalid digits: " + digits);
        throw new OtpException("invalid digits: " + digits);
      }
      // Accepts only 6, 7 or 8 digits.
      if (!(intDigits < 6 || intDigits > 8)) {
        otpAccount.setDigits(intDigits);
      } else {
        LogUtil.error(TAG, "DIGITS : " + intDigits + " should be in between 6 And 8");
        throw new OtpException("DIGITS : " + intDigits + " should be in between 6 And 8");
      }
    }

    LogUtil.info(TAG, "digits: " + otpAccount.getDigits());
    String period = uri.getQueryParameter("period");
    if (StringUtils.isBlank(period)) {
      otpAccount.setPeriod(30);
    } else {
      int intPeriod;
      try {
        intPeriod = Integer.valueOf(period);
      } catch (NumberFormatException e) {
        LogUtil.error(TAG, "invalid period: " + period);
        throw new OtpException("invalid period: " + period);
      }
      // A positive period is required, since the refresh methods divide by it.
      if (intPeriod > 0) {
        otpAccount.setPeriod(intPeriod);
      } else {
        LogUtil.error(TAG, "PERIOD : " + intPeriod + " should be greater than 0");
        throw new OtpException("PERIOD : " + intPeriod + " should be greater than 0");
      }
    }

    LogUtil.info(TAG, "period: " + otpAccount.getPeriod());

    String label = uri.getPath();
    if (label == null || !label.startsWith("/")) {
      LogUtil.error(TAG, "invalid issuer or account name");
      throw new OtpException("invalid issuer or account name");
    }

    label = label.substring(1).trim();
    LogUtil.info(TAG, "label: " + label);

    // Example label: google:mygmailid
    int i = label.indexOf(':');

    String issuer = uri.getQueryParameter("issuer");
    if (StringUtils.isBlank(issuer)) {
      if (i < 0) {
        issuer = "";
      } else {
        issuer = label.substring(0, i);
      }
    }
    otpAccount.setIssuer(issuer);
    LogUtil.info(TAG, "issuer: " + otpAccount.getIssuer());

    // The account name is everything after the first colon, or the whole label when there is none;
    // "issuer:" alone leaves a blank name and fails.
    int start = i >= 0 ? i + 1 : 0;
    String accountName = label.substring(start);
    if (StringUtils.isBlank(accountName)) {
      LogUtil.error(TAG, "Cannot find account name");
      throw new OtpException("Cannot find account name");
    } else {
      otpAccount.setAccountName(accountName);
      LogUtil.info(TAG, "AccountName: " + otpAccount.getAccountName());
    }

    otpAccount.setAuthEndPointUrl(uri.getQueryParameter("endpointUrl"));
    // Endpoint type 1 marks accounts that point at the logged-in host and user.
    if (isSameHostAccount(otpAccount)) {
      otpAccount.setEndpointType(1);
    }

    String usage = uri.getQueryParameter("usage");
    // Values other than the two known ones leave the usage unchanged.
    if (!TextUtils.isEmpty(usage)) {
      if (usage.equalsIgnoreCase("OfflineOtp")) {
        otpAccount.setUsage(OtpAccount.Usage.OfflineOtp);
      }
      if (usage.equalsIgnoreCase("ThirdPartyClient")) {
        otpAccount.setUsage(OtpAccount.Usage.ThirdPartyClient);
      }
    }
    return otpAccount;
  }

  /**
   * TOTP accounts use their stored counter; any other type falls back to counter 0. A null account
   * returns null.
   */
  private static String generateOtpForAccount(OtpAccount otpAccount) {
    String code = null;
    if (otpAccount != null) {
      long cnt = 0;
      if (StringUtils.equalsIgnoreCase(otpAccount.getType(), "Totp")) {
        cnt = otpAccount.getCounter();
      } else if (StringUtils.equals(otpAccount.getType(), "Hotp")) {
        LogUtil.error(TAG, "we don't support the HOTP");
      }

      code = generateOtp(otpAccount, cnt);
    }

    return code;
  }

  /**
   * Serializes the account with accountToJson, which may throw before any request is made, and
   * posts it to the given url.
   */
  public static ConfigRecord postJsonAccount(final Context context, String url,
                                             OtpAccount otpAccount)

      throws JSONException, OtpException, ValidationException, IOException {
    final IdentityApi api = ApiProvider.getInstance(context);
    JSONObject postData = accountToJson(otpAccount);
    return api.postJson(url, postData);
  }

  public static void refreshCode(OtpAccount otpAccount) {
    if (otpAccount == null) {
      LogUtil.error(TAG, "the otp account is null");
      return;
    }

    // Time-step counter: at 3025 s with a 30 second period this is 100. The period must be
    // non-zero.
    long currentCount = System.currentTimeMillis() / 1000 / otpAccount.getPeriod();

    // Regenerates only when the window has changed, so repeated calls within one period reuse the
    // same code.
    if (otpAccount.getCounter() != currentCount) {
      otpAccount.setCounter(currentCount);
      // The new counter is set on this object, but the code comes from the account looked up by
      // uuid.
      otpAccount.setOtpCode(generateCodeForUuid(otpAccount.getUuid()));
    }
  }

  public static void refreshCodeLocal(OtpAccount otpAccount) {
    if (otpAccount == null) {
      LogUtil.error(TAG, "the otp account is null");
      return;
    }

    // Same window arithmetic as refreshCode, but the code is generated from this object itself, so
    // it needs no stored copy.
    long currentCount = System.currentTimeMillis() / 1000 / otpAccount.getPeriod();

    if (otpAccount.getCounter() != currentCount) {
      otpAccount.setCounter(currentCount);
      otpAccount.setOtpCode(generateCurrentCode(otpAccount));
    }
  }

  /**
   * Sends the current code together with the version, generation time, offline flag, period,
   * reject reason and uuid to the server, and returns its version record.
   */
  public static VersionRecord submitOtp(Context context, OtpAccount otpAccount,
                                        boolean offline, String rejectReason)
      throws
      ValidationException,
      IOException, JSONException {
    LogUtil.info(TAG,
        "submitOtpCode-begin code generation time is: " + otpAccount.getLastRefreshTime()
            + " userAccepted: " + offline);
    logOtpHash(otpAccount);
    IdentityApi api = ApiProvider.getInstance(context);
    VersionRecord datetimeRecord =
        api.submitOtpCode(otpAccount.getOtpCode(), otpAccount.getVersion(), otpAccount.getLastRefreshTime(),
            offline, otpAccount.getPeriod(), rejectReason, otpAccount.getUuid());
    LogUtil.info(TAG, "submitOtpCode-end");
    return datetimeRecord;
  }

  /**
   * Same as submitOtp, but also passes the caller's period string to the API alongside the
   * account's own period.
   */
  public static VersionRecord submitOtpWithPeriod(Context context, OtpAccount otpAccount,
                                        boolean offline, String period, String rejectReason)
          throws ValidationException, IOException, JSONException {
    // submit otpCode
    LogUtil.info(TAG, "submitOtpCode-begin code generation time is: " + otpAccount.getLastRefreshTime() + " userAccepted: " + offline);
    logOtpHash(otpAccount);
    IdentityApi api = ApiProvider.getInstance(context);
    VersionRecord datetimeRecord = api.submitOtpCode(otpAccount.getOtpCode(), otpAccount.getVersion(), otpAccount.getLastRefreshTime(),
            offline, period, otpAccount.getPeriod(), rejectReason, otpAccount.getUuid());
    LogUtil.info(TAG, "submitOtpCode-end");
    return datetimeRecord;
  }

  /**
   * True for any string of at least two characters; content is not checked.
   */
  public static boolean isValidLength(String str) {
    return !StringUtils.isEmpty(str) && str.length() >= 2;
  }
}
