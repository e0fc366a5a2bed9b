package stream.bridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

/**
 * Static entry points only; each method forwards its argument unchanged to okio.Okio, so
 * behavior and thrown exceptions come from it.
 */
public final class Streams {
    public static final Source sourceFromStream(InputStream inputStream) {
        return Okio.source(inputStream);
    }

    public static final Source sourceFromSocket(Socket socket) throws IOException {
        return Okio.source(socket);
    }

    public static final Source sourceFromFile(File file) throws FileNotFoundException {
        return Okio.source(file);
    }

    public static final Sink sinkFromSocket(Socket socket) throws IOException {
        return Okio.sink(socket);
    }

    /**
     * Buffering wrappers come from Okio.buffer.
     */
    public static final BufferedSource bufferSource(Source source) {
        return Okio.buffer(source);
    }

    public static final BufferedSink bufferSink(Sink sink) {
        return Okio.buffer(sink);
    }

    public static final boolean isAssertionError(AssertionError assertionError) {
        // An AssertionError that Android raises when getsockname fails on a closed socket.
        return assertionError.getCause() != null && assertionError.getMessage() != null
                && assertionError.getMessage().contains("getsockname failed");
    }
}
