/*
 * Declares an authentication state: token check and access, sign-in and expiry queries, reset, and
 * a read-write refreshing flag.
 */
package auth;

public interface AuthState {
    boolean checkToken(String token);
    public boolean isAuthenticated();
    public boolean needsSignIn();
    public boolean isExpired();
    public String getToken();
    public void reset();
    public boolean isRefreshing();
    public void setRefreshing(boolean refresh);
}
