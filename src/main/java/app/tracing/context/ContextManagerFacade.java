package app.tracing.context;

import support.InstanceLoader;
import tracing.ContextManager;
import tracing.Scope;
import tracing.Span;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * During runtime determines which {@link ContextManager} is used.
 *
 * <p>If the class {@code io.opentelemetry.opencensusshim.OpenTelemetryContextManager} can be
 * loaded, an instance of it is used. Otherwise {@link DefaultContextManager} is used.
 */
public class ContextManagerFacade {
    private static final Logger logger = Logger.getLogger(ContextManagerFacade.class.getName());

    /**
     * Chosen once, when the class is initialized; every static call below delegates to this same
     * manager.
     */
    private static final ContextManager manager = loadManager(ContextManager.class.getClassLoader());

    /**
     * @see ContextManager#current()
     * @return current {@link Scope} from the current thread
     */
    public static Scope current() {
        return manager.current();
    }

    /**
     * @see ContextManager#getSpan(Scope)
     * @param scope current {@link Scope} (context) from which {@link Span} will be taken
     * @return {@link Span} from the given scope
     */
    public static Span getSpan(Scope scope) {
        return manager.getSpan(scope);
    }

    private static ContextManager loadManager(ClassLoader classLoader) {
        try {
            // The second argument (true) also runs the class's static initializers. Only
            // ClassNotFoundException leads to the fallback.
            Class<?> cls = Class.forName("io.opentelemetry.opencensusshim.OpenTelemetryContextManager",
                    true, classLoader);
            return InstanceLoader.createInstance(cls, ContextManager.class);
        } catch (ClassNotFoundException e) {
            // A missing shim class is an expected outcome, so it is logged only at FINE before
            // using the default manager.
            logger.log(Level.FINE,
                    "Couldn't load full implementation for OpenTelemetry context manager, now "
                            + "loading "
                            + "original implementation.",
                    e);
            return new DefaultContextManager();
        }
    }

    /**
     * @see ContextManager#withSpan(Scope, Span)
     * @param scope current {@link Scope} (context) to which Span will be attached
     * @param span  {@link Span} to attach to provided context
     * @return the newly created {@link Scope} (context) containing the {@link Span}
     */
    public static Scope withSpan(Scope scope, Span span) {
        return manager.withSpan(scope, span);
    }

    /**
     * This class is not instantiable; all access is through static methods.
     */
    private ContextManagerFacade() {
    }
}
