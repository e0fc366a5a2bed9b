package com.telravio.directcontrol.command.payload;

import java.util.List;

import annotation.IgnoreUnknown;
import annotation.JsonField;

@IgnoreUnknown(ignoreUnknown = true)
public class BaseOperations {
    List<BaseOperation> operations;
    boolean Status;

    public List<BaseOperation> getOperations() {
        return operations;
    }

    @JsonField(value = "operations")
    public void setOperations(List<BaseOperation> operations) {
        this.operations = operations;
    }

    public boolean getStatus() {
        return Status;
    }

    @JsonField(value = "Status")
    public void setStatus(boolean status) {
        Status = status;
    }
}
