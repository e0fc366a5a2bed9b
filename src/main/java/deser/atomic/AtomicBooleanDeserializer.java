package deser.atomic;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import deser.atomic.f0_2;

public class AtomicBooleanDeserializer
    extends f0_2<AtomicBoolean>
{
    public AtomicBooleanDeserializer() { super(AtomicBoolean.class); }

    @Override
    public AtomicBoolean e(r7.k_2 p, b8.h_2 ctxt)
        throws IOException
    {
        r7.n_2 t = p.j();
        // Literal true and false tokens skip the conversion in d0.
        if (t == r7.n_2.VALUE_TRUE) {
            return new AtomicBoolean(true);
        }
        if (t == r7.n_2.VALUE_FALSE) {
            return new AtomicBoolean(false);
        }
        Boolean b = d0(p, ctxt, AtomicBoolean.class);
        // A null from d0 is returned as is, not wrapped.
        return (b == null) ? null : new AtomicBoolean(b);
    }

    @Override public Object k(b8.h_2 ctxt)
        throws b8.n_2 {
        // A new instance on each call, since the result is mutable and must not be shared.
        return new AtomicBoolean(false);
    }

    @Override
    public s8.g_2 q() { return s8.g_2.Boolean; }
}
