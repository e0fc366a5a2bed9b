package app.di;

import app.util.SecureItemError;

/**
 * The outcome of one server call as the view models see it: its status, the data on success,
 * and the message and ErrorInfo on failure.
 */
public class ApiResult<T> {
    public enum ResourceStatus { SUCCESS, ERROR, LOADING }

    /** Kotlin-style factory, for the Java callers. */
    public static final Factory Companion = new Factory();

    private final ResourceStatus status;
    private final T data;
    private final String message;
    private final ErrorInfo errorInfo;

    private ApiResult(ResourceStatus status, T data, String message, ErrorInfo errorInfo) {
        this.status = status;
        this.data = data;
        this.message = message;
        this.errorInfo = errorInfo;
    }

    public static <T> ApiResult<T> success(T data) {
        return new ApiResult<>(ResourceStatus.SUCCESS, data, null, null);
    }

    public static <T> ApiResult<T> error(String message, T data, SecureItemError error) {
        return new ApiResult<>(ResourceStatus.ERROR, data, message,
                error == null ? null : new ErrorInfo(error, message));
    }

    public static <T> ApiResult<T> error(String message, SecureItemError error) {
        return error(message, null, error);
    }

    public static <T> ApiResult<T> loading(T data) {
        return new ApiResult<>(ResourceStatus.LOADING, data, null, null);
    }

    public ResourceStatus getStatus() { return status; }
    public ResourceStatus status() { return status; }
    public T getData() { return data; }
    public T data() { return data; }
    public String getMessage() { return message; }
    public ErrorInfo getErrorInfo() { return errorInfo; }
    public ErrorInfo getError() { return errorInfo; }
    public ErrorInfo error() { return errorInfo; }

    public static final class Factory {
        private Factory() {}
        public <T> ApiResult<T> success(T data) { return ApiResult.success(data); }
        public <T> ApiResult<T> error(String message, T data, SecureItemError error) { return ApiResult.error(message, data, error); }
        public <T> ApiResult<T> loading(T data) { return ApiResult.loading(data); }
    }
}
