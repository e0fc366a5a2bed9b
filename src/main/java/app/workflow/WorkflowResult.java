/*
 * Public holder of a name, a data map and an int code starting at 0.
 */
package app.workflow;

import java.util.Map;

public class WorkflowResult {
    public String name;
    public Map<String, Object> data;
    public int code = 0;
}
