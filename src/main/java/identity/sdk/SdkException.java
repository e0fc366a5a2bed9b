/*
 * Checked SDK error with an integer code. The code is 1 unless the (message, errCode) constructor
 * sets it; this code uses 2, 3 and 4.
 */
package identity.sdk;

public class SdkException extends Exception{
  private int errorCode = 1;
  public SdkException(String message) {
    super(message);
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  public SdkException(String message, int errCode) {
    super(message);
    this.errorCode = errCode;
  }

  public SdkException(String message, Throwable cause) {
    super(message, cause);
  }
}
