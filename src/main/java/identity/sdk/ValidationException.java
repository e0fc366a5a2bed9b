/*
 * Checked validation error; these constructors never set errorCode, so getErrorCode returns 0.
 */
package identity.sdk;

public class ValidationException extends Exception {
  private int errorCode;

  public ValidationException(String message) {
    super(message);
  }

  public int getErrorCode() {
    return errorCode;
  }
}
