package deser.atomic;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import deser.atomic.f0_2;

public class AtomicLongDeserializer
    extends f0_2<AtomicLong>
{
    public AtomicLongDeserializer() { super(AtomicLong.class); }

    @Override
    public AtomicLong e(r7.k_2 p, b8.h_2 ctxt) throws IOException
    {
        // When q0 holds, the long is read directly; otherwise t0 converts, and a null result is
        // passed through.
        if (p.q0()) {
            return new AtomicLong(p.Q());
        }
        Long I = t0(p, ctxt, AtomicLong.class);
        return (I == null) ? null : new AtomicLong(I);
    }

    @Override public Object k(b8.h_2 ctxt) throws b8.n_2 {
        // A new instance holding 0 on each call, since it is mutable.
        return new AtomicLong();
    }

    @Override
    public s8.g_2 q() {  return s8.g_2.Integer; }
}
