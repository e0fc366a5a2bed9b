/*
 * A text propagator with a single header name, exposed through headerNames, and an inject that
 * checks its arguments and makes one setter put per call. Static option, version and trace state
 * constants sit beside it.
 */
package tracing;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedLongs;

import propagation.TextPropagator;
import tracecontext.SpanContext;
import tracecontext.TraceId;
import tracecontext.TraceOptions;
import tracecontext.TraceState;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Writes the span context into the X-Cloud-Trace-Context header.
 */
final class CloudTracePropagator extends TextPropagator {
    private static final String TRACE_ID_HEADER = "X-Cloud-Trace-Context";
    static final List<String> headerNames = Collections.singletonList(TRACE_ID_HEADER);
    static final TraceOptions options = TraceOptions.builder().setEnabled(true).build();
    static final TraceOptions defaultOptions = TraceOptions.DEFAULT;
    static final int VERSION = 3;
    private static final TraceState defaultState = TraceState.builder().build();

    /**
     * Reads the first 8 bytes of the trace id as a big-endian long, so bytes 00 00 00 00 00 00 01
     * 00 give 256. Fewer than 8 bytes makes put throw IndexOutOfBoundsException.
     */
    private static long toLong(TraceId traceId) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.put(traceId.getBytes(), 0, 8);
        return bb.getLong(0);
    }

    /**
     * The span id text is read as hexadecimal, so 00000000000000ff is written as 255. Text that is
     * not hex, or that exceeds 64 bits, throws NumberFormatException.
     */
    @Override
    public <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter) {
        // Each null argument throws NullPointerException naming that argument, before anything is
        // written to the carrier.
        Preconditions.checkNotNull(spanContext, "spanContext");
        Preconditions.checkNotNull(setter, "setter");
        Preconditions.checkNotNull(carrier, "carrier");

        // The header value is trace id text, a slash, the span id as an unsigned decimal, then
        // ";o=1" or ";o=0". For example, 0xFFFFFFFFFFFFFFFF prints as 18446744073709551615, not
        // -1.
        setter.put(
                carrier,
                TRACE_ID_HEADER,
                spanContext.getTraceId().toText()
                        + "/"
                        + UnsignedLongs.toString(
                                UnsignedLongs.parseUnsignedLong(spanContext.getId().toText(), 16))
                        + ";o="
                        + (spanContext.getOptions().isEnabled() ? "1" : "0"));
    }
}
