package deser.atomic;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import deser.atomic.f0_2;

public class AtomicIntegerDeserializer
    extends f0_2<AtomicInteger>
{
    public AtomicIntegerDeserializer() { super(AtomicInteger.class); }

    @Override
    public AtomicInteger e(r7.k_2 p, b8.h_2 ctxt)
        throws IOException
    {
        // When q0 holds, the int is read directly; otherwise r0 converts, and a null result is
        // passed through.
        if (p.q0()) {
            return new AtomicInteger(p.P());
        }
        Integer I = r0(p, ctxt, AtomicInteger.class);
        return (I == null) ? null : new AtomicInteger(I);
    }

    @Override public Object k(b8.h_2 ctxt)
        throws b8.n_2 {
        // A new instance holding 0 on each call, since it is mutable.
        return new AtomicInteger();
    }

    @Override
    public s8.g_2 q() { return s8.g_2.Integer; }
}
