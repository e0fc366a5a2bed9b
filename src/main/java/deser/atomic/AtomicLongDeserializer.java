/*
 * Jackson scalar deserializer producing AtomicLong, reading integer tokens as long, converting
 * others through the inherited _parseLong, and using a zero-valued AtomicLong as its empty value.
 */
package deser.atomic;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.type.LogicalType;

public class AtomicLongDeserializer
    extends StdScalarDeserializer<AtomicLong>
{
    public AtomicLongDeserializer() { super(AtomicLong.class); }

    @Override
    public AtomicLong deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
    {
        // When isExpectedNumberIntToken holds, the long is read directly; otherwise _parseLong converts, and a null result is
        // passed through.
        if (p.isExpectedNumberIntToken()) {
            // getLongValue reads the integer token at long width, so values beyond int range still
            // fit.
            return new AtomicLong(p.getLongValue());
        }
        Long I = _parseLong(p, ctxt, AtomicLong.class);
        return (I == null) ? null : new AtomicLong(I);
    }

    @Override public Object getEmptyValue(DeserializationContext ctxt) throws JsonMappingException {
        // The no-argument AtomicLong starts at 0, and each call returns a new mutable instance.
        return new AtomicLong();
    }

    /**
     * Reports the same Integer logical type as the AtomicInteger deserializer, so both share
     * integral coercion rules.
     */
    @Override
    public LogicalType logicalType() { return LogicalType.Integer; }
}
