package stream.bridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Static entry points only; each method forwards its argument unchanged to StreamAdapters or
 * BufferFactory, so behavior and thrown exceptions come from those classes.
 */
public final class Streams {
    public static final Source sourceFromStream(InputStream inputStream) {
        return StreamAdapters.sourceFromStream(inputStream);
    }

    public static final Source sourceFromSocket(Socket socket) throws IOException {
        return StreamAdapters.sourceFromSocket(socket);
    }

    public static final Source sourceFromFile(File file) throws FileNotFoundException {
        return StreamAdapters.sourceFromFile(file);
    }

    public static final Sink sinkFromSocket(Socket socket) throws IOException {
        return StreamAdapters.sinkFromSocket(socket);
    }

    /**
     * Buffering wrappers are built by BufferFactory, never by StreamAdapters.
     */
    public static final BufferedSource bufferSource(Source source) {
        return BufferFactory.bufferSource(source);
    }

    public static final BufferedSink bufferSink(Sink sink) {
        return BufferFactory.bufferSink(sink);
    }

    public static final boolean isAssertionError(AssertionError assertionError) {
        return StreamAdapters.isAssertionError(assertionError);
    }
}
