/*
 * Jackson collection deserializer that turns a JSON array into an ArrayBlockingQueue. A queue's
 * capacity is fixed when it is built, so createDefaultInstance returns null and
 * _deserializeFromArray first collects elements in an ArrayList, then builds the queue from them.
 * withResolved and the protected constructor carry the resolved element deserializer, type
 * deserializer, null provider and unwrap-single flag into a new instance during contextualization.
 */
package deser.atomic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.NullValueProvider;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.std.CollectionDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

public class ArrayBlockingQueueDeserializer
    extends CollectionDeserializer
{
    public ArrayBlockingQueueDeserializer(JavaType type, JsonDeserializer<Object> valueDeser, TypeDeserializer valueTypeDeser, ValueInstantiator lAndP) {
        super(type, valueDeser, valueTypeDeser, lAndP);
    }

    @Override
    protected Collection<Object> _deserializeFromArray(JsonParser jp, DeserializationContext ctxt,
                                    Collection<Object> result0) throws IOException
    {
        // Read into a list first, then copy into a queue sized to fit the contents
        Collection<Object> result = super._deserializeFromArray(jp, ctxt,
                (result0 == null) ? new ArrayList<Object>() : result0);
        // ArrayBlockingQueue rejects a capacity below 1, so an empty JSON array yields an empty
        // queue of capacity 1 rather than an exception.
        if (result.isEmpty()) {
            return new ArrayBlockingQueue<Object>(1, false);
        }
        // Capacity equals the element count, so the queue comes back full: [1,2,3] gives capacity
        // 3 holding 3 items, and a later offer returns false. The false argument makes it a
        // non-fair queue.
        return new ArrayBlockingQueue<Object>(result.size(), false, result);
    }

    @Override
    protected Collection<Object> createDefaultInstance(DeserializationContext ctxt) throws IOException {
        // No instance is created up front. _deserializeFromArray substitutes an ArrayList when handed null.
        return null;
    }

    @Override
    protected ArrayBlockingQueueDeserializer withResolved(JsonDeserializer<?> delegateDeser,
            JsonDeserializer<?> valueDeser, TypeDeserializer valueTypeDeser,
            NullValueProvider nuller, Boolean unwrapSingle)
    {
        // Rebuilds with the same container type and instantiator but the newly resolved delegates;
        // the casts to JsonDeserializer<Object> are unchecked.
        return new ArrayBlockingQueueDeserializer(
                _containerType, (JsonDeserializer<Object>) valueDeser, valueTypeDeser,
                _valueInstantiator, (JsonDeserializer<Object>) delegateDeser, nuller, unwrapSingle);
    }

    @Override
    public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
            throws IOException
    {
        // Polymorphic values are read in array form through the type deserializer, matching the
        // JSON array shape this class consumes.
        return typeDeserializer.deserializeTypedFromArray(p, ctxt);
    }

    /**
     * Full-argument constructor used only by withResolved.
     */
    protected ArrayBlockingQueueDeserializer(JavaType type, JsonDeserializer<Object> valueDeser, TypeDeserializer valueTypeDeser, ValueInstantiator lAndP,
            JsonDeserializer<Object> delegateDeser, NullValueProvider nuller, Boolean unwrapSingle) {
        super(type, valueDeser, valueTypeDeser, lAndP, delegateDeser, nuller, unwrapSingle);
    }
}
