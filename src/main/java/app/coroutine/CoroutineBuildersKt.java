/*
 * Exposes the async, launch and withContext coroutine builders as static calls with typed generic
 * signatures. Each method hands its arguments unchanged to CoroutineBuildersImpl and returns
 * whatever that call returns. The class keeps no state of its own.
 */
package app.coroutine;

import base.VoidResult;

import coroutinebase.ContinuationRef;
import coroutinebase.RunContext;

import functions.Func2;

// Static entry points that forward to CoroutineBuildersImpl.
public final class CoroutineBuildersKt {
    /**
     * Returns a DeferredResult typed by the block's result T, as produced by the implementation.
     */
    public static final <T> DeferredResult<T> async(LaunchScope scope, RunContext context, LaunchStart start, Func2<? super LaunchScope, ? super ContinuationRef<? super T>, ? extends Object> block) {
        return CoroutineBuildersImpl.async(scope, context, start, block);
    }

    // Variant that takes a default-argument mask.
    public static DeferredResult asyncDefault(LaunchScope scope, RunContext context, LaunchStart start, Func2 block, int mask, Object marker) {
        // Raw-typed; mask and marker are passed through untouched, and this class does not
        // interpret them.
        return CoroutineBuildersImpl.asyncDefault(scope, context, start, block, mask, marker);
    }

    public static final JobHandle launch(LaunchScope scope, RunContext context, LaunchStart start, Func2<? super LaunchScope, ? super ContinuationRef<? super VoidResult>, ? extends Object> block) {
        return CoroutineBuildersImpl.launch(scope, context, start, block);
    }

    // Variant that takes a default-argument mask.
    public static JobHandle launchDefault(LaunchScope scope, RunContext context, LaunchStart start, Func2 block, int mask, Object marker) {
        return CoroutineBuildersImpl.launchDefault(scope, context, start, block, mask, marker);
    }

    /**
     * The caller's ContinuationRef is forwarded as the last argument, and the Object returned
     * comes straight from the implementation.
     */
    public static final <T> Object withContext(RunContext context, Func2<? super LaunchScope, ? super ContinuationRef<? super T>, ? extends Object> block, ContinuationRef<? super T> continuation) {
        return CoroutineBuildersImpl.withContext(context, block, continuation);
    }
}
