/*
 * Callbacks for enrollment: onStart, then onProgress(1), then onProgress(2) and onSuccess once the
 * response succeeds.
 */
package identity.sdk;

public interface EnrollmentListener {
  void onProgress(int stage);

  void onSuccess();

  void onStart();  // start enrolling
}
