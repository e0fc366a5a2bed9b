/*
 * Holds the string keys of the passcode payload: the payload identifier and one key for each
 * passcode setting read from it.
 */
package app.passcode;

class PasscodePolicyKeys {
    // Passcode policy keys.
    public static String payloadId = "com.telravio.mobile.passcode.payload";
    public static String forcePinKey = "forcePIN";
    public static String minLengthKey = "minLength";
    public static String maxFailedAttemptsKey = "maxFailedAttempts";
    public static String maxInactivityKey = "maxInactivity";
    public static String requireAlphanumericKey = "requireAlphanumeric";
    public static String minComplexCharsKey = "minComplexChars";
    public static String maxPinAgeInDaysKey = "maxPINAgeInDays";
    public static String pinHistoryKey = "pinHistory";
}
