/*
 * Jackson scalar deserializer producing AtomicBoolean. Literal boolean tokens become a new
 * AtomicBoolean directly, other tokens go through the inherited _parseBoolean, and an empty value
 * is a false AtomicBoolean.
 */
package deser.atomic;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.type.LogicalType;

public class AtomicBooleanDeserializer
    extends StdScalarDeserializer<AtomicBoolean>
{
    public AtomicBooleanDeserializer() { super(AtomicBoolean.class); }

    @Override
    public AtomicBoolean deserialize(JsonParser p, DeserializationContext ctxt)
        throws IOException
    {
        JsonToken t = p.currentToken();
        // Literal true and false tokens skip the conversion in _parseBoolean.
        if (t == JsonToken.VALUE_TRUE) {
            return new AtomicBoolean(true);
        }
        if (t == JsonToken.VALUE_FALSE) {
            return new AtomicBoolean(false);
        }
        // Strings, numbers and null tokens reach here, and StdScalarDeserializer applies the
        // context's coercion settings to decide whether they become a Boolean, null or an error.
        Boolean b = _parseBoolean(p, ctxt, AtomicBoolean.class);
        // A null from _parseBoolean is returned as is, not wrapped.
        return (b == null) ? null : new AtomicBoolean(b);
    }

    @Override public Object getEmptyValue(DeserializationContext ctxt)
        throws JsonMappingException {
        // A fresh instance on each call, so callers never share one mutable AtomicBoolean.
        return new AtomicBoolean(false);
    }

    /**
     * Reporting Boolean lets coercion configuration treat this type like other boolean targets.
     */
    @Override
    public LogicalType logicalType() { return LogicalType.Boolean; }
}
