/*
 * Holds the payload type string and the key names of the SAFE passcode restriction payload.
 * SafePasscodePolicyController maps each key to a code from 300 to 311, and its parser reads
 * matching literal strings from the payload dictionary.
 */
package app.passcode;

/**
 * Additional passcode management keys. An extension of {@link PasscodePolicyKeys}
 */
class SafePasscodePolicyKeys extends PasscodePolicyKeys {



    /**
     * SAFE passcode restriction payload type
     */
    public static String payloadType = "com.telravio.mobile.password.safe.payload";

  /**
   * These fields are static and not final, so any code in the package can reassign them; each new
   * controller reads them when it builds its key table.
   */
  public static String screenLockVisibilityKey = "ScreenLockPatternVisibilityEnabled";
   public static String excludeExternalWipeKey = "ExcludeExternalStorageForFailedPasswordsWipe";
   public static String maxCharSequenceKey = "MaximumCharacterSequenceLength";
    public static String maxFailedPasswordsForDisableKey = "MaximumFailedPasswordsForDeviceDisable";
    public static String maxNumericSequenceKey = "MaximumNumericSequenceLength";
    public static String maxCharOccurrencesKey = "MaximumCharacterOccurrences";
    public static String minCharChangeKey = "MinimumCharacterChangeLength";
    public static String passwordChangeTimeoutKey = "PasswordChangeTimeout";
    public static String passwordPatternKey = "PasswordPattern";
    public static String passwordVisibilityKey = "PasswordVisibilityEnabled";
    public static String forbiddenStringsKey = "ForbiddenStrings";

    public static String fingerprintAuthKey = "FingerprintAuthEnabled";


}
