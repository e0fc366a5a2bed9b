/*
 * Returns a new CloudTracePropagator on each call, typed as TextPropagator.
 */
package tracing;

import propagation.TextPropagator;

public class CloudTracePropagatorFactory {
    public static TextPropagator create () {
        return new CloudTracePropagator();
    }
}
