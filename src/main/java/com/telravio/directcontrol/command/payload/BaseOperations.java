/*
 * Top-level reply of a command round, holding a status flag and the list of operations, both bound
 * by Jackson.
 */
package com.telravio.directcontrol.command.payload;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseOperations {
    List<BaseOperation> operations;
    /**
     * This defaults to false when the reply omits "Status", which makes BaseCommandService stop
     * its loop.
     */
    boolean Status;

    public List<BaseOperation> getOperations() {
        return operations;
    }

    @JsonProperty(value = "operations")
    public void setOperations(List<BaseOperation> operations) {
        this.operations = operations;
    }

    public boolean getStatus() {
        return Status;
    }

    @JsonProperty(value = "Status")
    public void setStatus(boolean status) {
        Status = status;
    }
}
