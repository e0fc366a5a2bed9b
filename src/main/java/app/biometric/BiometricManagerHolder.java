/*
 * Lazily creates one BiometricManagerNative on the first getInstance call and returns that same
 * instance afterwards.
 */
package app.biometric;

public final class BiometricManagerHolder {
    private static BiometricManager _instance;

    public static BiometricManager getInstance() {
        if (_instance == null) {
            _instance = new BiometricManagerNative();
        }

        return _instance;
    }
}
