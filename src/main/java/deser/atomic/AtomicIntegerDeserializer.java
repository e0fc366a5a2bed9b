/*
 * Jackson scalar deserializer producing AtomicInteger, reading integer tokens directly, converting
 * others through the inherited _parseInteger, and using a zero-valued AtomicInteger as its empty
 * value.
 */
package deser.atomic;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.type.LogicalType;

public class AtomicIntegerDeserializer
    extends StdScalarDeserializer<AtomicInteger>
{
    public AtomicIntegerDeserializer() { super(AtomicInteger.class); }

    @Override
    public AtomicInteger deserialize(JsonParser p, DeserializationContext ctxt)
        throws IOException
    {
        // When isExpectedNumberIntToken holds, the int is read directly; otherwise _parseInteger converts, and a null result is
        // passed through.
        if (p.isExpectedNumberIntToken()) {
            return new AtomicInteger(p.getIntValue());
        }
        // Non-integer tokens such as strings or floating-point numbers are converted or rejected
        // under the context's coercion settings inside _parseInteger.
        Integer I = _parseInteger(p, ctxt, AtomicInteger.class);
        return (I == null) ? null : new AtomicInteger(I);
    }

    @Override public Object getEmptyValue(DeserializationContext ctxt)
        throws JsonMappingException {
        // The no-argument AtomicInteger starts at 0, and each call returns a new mutable instance.
        return new AtomicInteger();
    }

    /**
     * Classed as Integer so integer coercion rules apply to this type.
     */
    @Override
    public LogicalType logicalType() { return LogicalType.Integer; }
}
