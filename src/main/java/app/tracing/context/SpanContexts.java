package app.tracing.context;

import contexts.Context2;
import support.Checks;
import tracing.EmptySpan;
import tracing.Span;

@Deprecated
public final class SpanContexts {
  /**
   * This single key is used by both getSpan and withSpan, so a span is stored and read under the
   * same key.
   */
  private static final Context2.Key<Span> SPAN_KEY =
      Context2.key("opencensus-trace-span-key");

  /**
   * Retrieves a {@code Span} from the provided {@code context}. Will return {@link
   * EmptySpan#INSTANCE} if {@code Span} not found.
   *
   * @param context the {@code Span} will be looked up from this context.
   * @return a {@code Span} from the provided {@code context}.
   */
  public static Span getSpan(Context2 context) {
    Span span = SPAN_KEY.get(Checks.checkNotNull(context, "context"));
    // Never returns null. A context without a span, or one that holds a null span, yields
    // EmptySpan.INSTANCE.
    return span == null ? EmptySpan.INSTANCE : span;
  }

  /**
   * Stores the provided {@link Span} in {@code Context2}.
   *
   * @param context the {@code Span} will be added to this context before returning.
   * @param span the {@code Span} to be added to the provided {@code context}.
   * @return a {@code Context2} derived from the provided {@code context} that contains the
   *     provided {@code Span}.
   */
  public static Context2 withSpan(Context2 context, Span span) {
    // A null context throws through checkNotNull. A null span is stored as-is and later read back
    // as EmptySpan.INSTANCE.
    return Checks.checkNotNull(context, "context").withValue(SPAN_KEY, span);
  }
}
