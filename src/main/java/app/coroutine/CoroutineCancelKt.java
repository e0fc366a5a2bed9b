/*
 * Exposes the scope, coroutine, job and child cancellation calls as static methods. Each one hands
 * its arguments unchanged to CoroutineCancelImpl and adds no checks or state.
 */
package app.coroutine;

import coroutinebase.RunContext;

import java.util.concurrent.CancellationException;

// Static entry points that forward to CoroutineCancelImpl.
public final class CoroutineCancelKt {
    /**
     * The CancellationException is forwarded as given, including when it is null.
     */
    public static final void cancelScope(RunContext context, CancellationException cancellationException) {
        CoroutineCancelImpl.cancelScope(context, cancellationException);
    }

    // Variant that takes a default-argument mask.
    public static void cancelScopeDefault(RunContext context, CancellationException cancellationException, int mask, Object marker) {
        // mask and marker go through untouched; their meaning lies in the implementation.
        CoroutineCancelImpl.cancelScopeDefault(context, cancellationException, mask, marker);
    }

    public static final void cancelCoroutine(RunContext context, CancellationException cancellationException) {
        CoroutineCancelImpl.cancelCoroutine(context, cancellationException);
    }

    // Variant that takes a default-argument mask.
    public static void cancelCoroutineDefault(RunContext context, CancellationException cancellationException, int mask, Object marker) {
        CoroutineCancelImpl.cancelCoroutineDefault(context, cancellationException, mask, marker);
    }

    public static final void cancelJob(JobHandle job) {
        CoroutineCancelImpl.cancelJob(job);
    }

    /**
     * Takes only a context, with no exception argument, unlike the other context-based calls.
     */
    public static final void cancelChildren(RunContext context) {
        CoroutineCancelImpl.cancelChildren(context);
    }
}
