/*
 * Implements ContextManager over Context2: incoming scopes are unwrapped to their Context2, the
 * work goes to Context2 or SpanContexts, and resulting contexts are wrapped back in a new
 * ContextImpl.
 */
package app.tracing.context;

import contexts.Context2;
import tracing.ContextManager;
import tracing.Scope;
import tracing.Span;

/** Default implementation for {@link ContextManager}. */
public class DefaultContextManager implements ContextManager {

  private static Context2 unwrap(Scope scope) {
    // Only ContextImpl scopes can be unwrapped; any other Scope fails the cast.
    return ((ContextImpl) scope).getContext();
  }

  private static Scope wrap(Context2 context) {
    return new ContextImpl(context);
  }

  /** {@inheritDoc} */
  @Override
  public Scope current() {
    return wrap(Context2.current());
  }

  /** {@inheritDoc} */
  @Override
  public Scope withSpan(Scope context, Span span) {
    return wrap(SpanContexts.withSpan(unwrap(context), span));
  }

  /** {@inheritDoc} */
  @Override
  public Span getSpan(Scope context) {
    // A context without a stored span yields EmptySpan.INSTANCE rather than null.
    return SpanContexts.getSpan(unwrap(context));
  }

  protected DefaultContextManager() {}
}
