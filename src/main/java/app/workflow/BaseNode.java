package app.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Define the base class for workflow node, extend this class for custom workflow node.
 */
public abstract class BaseNode implements WorkflowNode {
    protected String name;
    protected Map<String, Object> data = new HashMap<>();
    /**
     * addNext appends without checking, so the same node can be added twice.
     */
    protected List<WorkflowNode> nextNodes = new ArrayList<>();

    @Override
    public void setData(Map<String, Object> data) {
        // Keeps the caller's map itself, so later put calls write into that map.
        this.data = data;
    }

    @Override
    public Map<String, Object> getData() {
        return this.data;
    }

    @Override
    public void addNext(WorkflowNode node) {
        nextNodes.add(node);
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public int getInt(String name, int defValue) {
        Object val = data.get(name);
        if(val != null) {
            // A stored value that is not an Integer throws ClassCastException; only a missing or
            // null value yields defValue.
            return ((Integer) val).intValue();
        }

        return defValue;
    }

    public Object getObject(String name) {
        return data.get(name);
    }

    public String getString(String name, String defValue) {
        Object val = data.get(name);

        if(val != null) {
            // Any non-null value is converted with toString, whatever its type.
            return val.toString();
        }

        return defValue;
    }

    /**
     * Put all items into the container.
     * @param newData The data items to set.
     */
    public void putAll(Map<String, Object> newData) {
        for(String key : newData.keySet()) {
            data.put(key, newData.get(key));
        }
    }

    /**
     * Put one data item into the container.
     * @param key The key.
     * @param val The value.
     */
    public void put(String key, Object val) {
        data.put(key, val);
    }
}
