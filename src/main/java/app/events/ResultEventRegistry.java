package app.events;

/**
 * The result router a ServiceFactory creates for the WorkflowManager; ResultEventManager is the
 * default one.
 */
public interface ResultEventRegistry {
}
