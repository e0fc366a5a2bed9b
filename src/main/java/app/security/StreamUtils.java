package app.security;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams in finally blocks, where a failure to close must not hide the real result.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do: the stream is given up either way
        }
    }
}
