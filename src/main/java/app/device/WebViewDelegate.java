package app.device;

/**
 * Something that takes over the loading of an IdentityWebView (IdentityWebView.setDelegate).
 */
public interface WebViewDelegate {
}
