package deser.atomic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

import deser.atomic.h_2;

public class ArrayBlockingQueueDeserializer
    extends h_2
{
    public ArrayBlockingQueueDeserializer(b8.l_2 type, b8.m_2<Object> valueDeser, m8.e_2 valueTypeDeser, e8.x_2 lAndP) {
        super(type, valueDeser, valueTypeDeser, lAndP);
    }

    @Override
    protected Collection<Object> U0(r7.k_2 jp, b8.h_2 ctxt,
                                    Collection<Object> result0) throws IOException
    {
        // Read into a list first, then copy into a queue sized to fit the contents
        Collection<Object> result = super.U0(jp, ctxt,
                (result0 == null) ? new ArrayList<Object>() : result0);
        // ArrayBlockingQueue rejects a capacity of 0, so empty input gets capacity 1.
        if (result.isEmpty()) {
            return new ArrayBlockingQueue<Object>(1, false);
        }
        // Capacity equals the element count, so the queue starts full. For example, 3 elements
        // give capacity 3, and a further offer fails until one is taken.
        return new ArrayBlockingQueue<Object>(result.size(), false, result);
    }

    @Override
    protected Collection<Object> Y0(b8.h_2 ctxt) throws IOException {
        // No instance is created up front. U0 substitutes an ArrayList when handed null.
        return null;
    }

    @Override
    protected ArrayBlockingQueueDeserializer c1(b8.m_2<?> delegateDeser,
            b8.m_2<?> valueDeser, m8.e_2 valueTypeDeser,
            e8.r_2 nuller, Boolean unwrapSingle)
    {
        return new ArrayBlockingQueueDeserializer(
                e, (b8.m_2<Object>) valueDeser, valueTypeDeser,
                k, (b8.m_2<Object>) delegateDeser, nuller, unwrapSingle);
    }

    @Override
    public Object g(r7.k_2 p, b8.h_2 ctxt, m8.e_2 typeDeserializer)
            throws IOException
    {
        return typeDeserializer.d(p, ctxt);
    }

    protected ArrayBlockingQueueDeserializer(b8.l_2 type, b8.m_2<Object> valueDeser, m8.e_2 valueTypeDeser, e8.x_2 lAndP,
            b8.m_2<Object> delegateDeser, e8.r_2 nuller, Boolean unwrapSingle) {
        super(type, valueDeser, valueTypeDeser, lAndP, delegateDeser, nuller, unwrapSingle);
    }
}
