/*
 * Holds an event name and a parameter map; the no-argument constructor leaves both null.
 */
package app.workflow;

import java.util.Map;

public class NodeEvent {
    public String name;
    public Map<String, Object> params;

    public NodeEvent() {
    }

    public NodeEvent(String name, Map<String, Object> params) {
        this.name = name;
        this.params = params;
    }
}
