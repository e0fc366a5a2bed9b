package app.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Base content URIs. AppConfigUriBuilder uses the internal authority only when
 * BuildInfo.isDebugBuild() is true.
 */
public final class AppConfigUris {
    public static final Uri INTERNAL_CONFIG_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.telravio.appconfig.internal").build();
    public static final Uri APP_CONFIG_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.telravio.appconfig").build();
}
