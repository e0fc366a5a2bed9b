/*
 * Keeps the server's operations as a plain list. It also groups them by
 * MdmRetrieveService.OperationType, so processing code can fetch all operations of one kind.
 */
package com.telravio.directcontrol.core;

import com.telravio.directcontrol.MdmRetrieveService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.log.LogUtil;

/**
 * Hold a list of operations that the device retrieved from server
 */
public class Operations {
    private static final String TAG = "Operations";

    List<Operation> ops;
    HashMap<MdmRetrieveService.OperationType, List<Operation>> opsMap;

    public List<Operation> getOperations(){
        return ops;
    }

    public HashMap<MdmRetrieveService.OperationType, List<Operation>>  getOperationsMap(){
        return opsMap;
    }
    /**
     * Replaces both the list and the map; until the first call, both getters return null. An
     * operation's name must match an enum constant exactly, since valueOf is case-sensitive. Any
     * other name is logged and filed under Unknown. Each list keeps input order, so valid X, then
     * an unknown name, then X again gives {X: [first, third], Unknown: [second]}.
     */
    public void setOperations(List<Operation> operations){
        ops = operations;
        opsMap = new HashMap<>();

        /* group operations by commandName in hashmap for simple process code */
        for(Operation op : operations){
            String operation = op.getOperation();
            MdmRetrieveService.OperationType operationKey = MdmRetrieveService.OperationType.Unknown;
            try {
               operationKey = MdmRetrieveService.OperationType.valueOf(operation.toString());
            }catch (IllegalArgumentException exception){
                LogUtil.warn(TAG, "Unknown command type:" + operation.toString());
            }
            if (opsMap.containsKey(operationKey)){
                List<Operation> opList = opsMap.get(operationKey);
                opList.add(op);
            }else{
                List<Operation> opList = new ArrayList<>();
                opList.add(op);
                opsMap.put(operationKey, opList);
            }
        }
    }
}
