/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.firewall.FirewallResponse): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum ErrorCode { NO_ERROR, INVALID_PARAMETER_ERROR }
    public enum Result { FAILED, SUCCESS }

    private final Result result;
    private final ErrorCode errorCode;
    private final String message;

    FirewallResponse(boolean ok, String message) {
        this.result = ok ? Result.SUCCESS : Result.FAILED;
        this.errorCode = ok ? ErrorCode.NO_ERROR : ErrorCode.INVALID_PARAMETER_ERROR;
        this.message = message;
    }

    public Result getResult() { return result; }
    public ErrorCode getErrorCode() { return errorCode; }
    public String getMessage() { return message; }
}
