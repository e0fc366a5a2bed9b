/*
 * Contract for registering callbacks by event name, removing them, and sending an integer result
 * for a named workflow.
 */
package app.events;

import app.listener.DataCallback;

public interface EventManager {

    public void addListener(String event, DataCallback callback);

    public void sendResult(String workflowName, int result);

    public void removeListener(String event, DataCallback callback);

}
