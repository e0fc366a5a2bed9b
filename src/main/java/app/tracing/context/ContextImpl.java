/*
 * Wraps a Context2 as a Scope so DefaultContextManager can hand contexts through the tracing
 * interfaces and unwrap them again.
 */
package app.tracing.context;

import contexts.Context2;
import tracing.Scope;

/** An implementation of {@link Scope} that wraps a {@link Context2}. */
class ContextImpl implements Scope {
  private final Context2 context;

  public ContextImpl(Context2 context) {
    this.context = context;
  }

  @Override
  public void attach(Scope scope) {
    // The cast requires the given Scope to be a ContextImpl; any other Scope type throws
    // ClassCastException here.
    ContextImpl c = (ContextImpl) scope;

    context.restore(c.context);
  }

  @Override
  public Scope current() {
    return new ContextImpl(context.makeCurrent());
  }

  Context2 getContext() {
    return context;
  }

}
