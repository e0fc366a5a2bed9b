/*
 * Runs a request/response loop with a remote side. Each round sends the pending acknowledgements,
 * parses the reply into operations and lets the subclass process each new one. A command cache
 * keyed by cmdUid holds the acknowledgement for every processed command, so a command the server
 * repeats is not run a second time. The loop ends when the reply is missing, cannot be parsed, has
 * a false status or carries no operation list. If any round returned a list, onFinish runs once
 * afterwards.
 */
package com.telravio.directcontrol.command;

import android.content.Intent;

import com.telravio.directcontrol.BaseJobService;
import response.CommandCache;
import com.telravio.directcontrol.command.payload.BaseOperation;
import com.telravio.directcontrol.command.payload.BaseOperations;
import response.ResponseBuilder;

import app.log.LogUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class BaseCommandService extends BaseJobService {
    static final String LOG_TAG4 = "a";
    CommandCache commandCache;

    /**
     * extract the operation list from the operations
     */
    private JSONObject handleOperations(List<BaseOperation> operations) {
        // Individual results go into the cache, and the value returned comes from the cache, not
        // from the last processOperation call.
        JSONObject acknowledgeObject = null;
        Set<String> cmdUids = new HashSet<String>();
        for (BaseOperation op : operations) {
            String cmdUid = op.getCmdUid();
            cmdUids.add(cmdUid);
            // Example: with "c1" already cached and a batch of "c1" and "c2", only "c2" is
            // processed, and both uids are passed to retainCommands.
            if (!commandCache.isCommandCached(cmdUid)) {
                acknowledgeObject = processOperation(op);
                commandCache.cacheResponse(cmdUid, acknowledgeObject);
            } else {
                LogUtil.debug(LOG_TAG4, "command " + cmdUid + " already handled but not acknowledged");
            }
        }

        // This runs after the loop so the cache is trimmed against the full set of uids in this
        // batch.
        commandCache.retainCommands(cmdUids);
        acknowledgeObject = commandCache.getResponse();
        return acknowledgeObject;
    }

    /**
     * retrieve the info from cloud side, and process the operations, and send the response.
     */
    @Override
    protected void handleIntent(Intent intent) {
        LogUtil.debug(LOG_TAG4, "Start BaseCommandService service");
        // Each run gets a fresh cache object backed by the subclass's preference name, so
        // different subclasses keep separate caches.
        commandCache = new CommandCache(this, getPreferenceName());
        boolean hasNewOperation = false;
        JSONObject requestData = ResponseBuilder.newResponse();
        while (requestData != null) {
            String responseData = retrieveInfo(requestData);
            BaseOperations operations = parseOperations(responseData);
            //prevent infinite loop
            requestData = null;
            boolean shouldContinue = operations != null;
            if (shouldContinue) {
                shouldContinue = operations.getStatus();
                if (shouldContinue) {
                    List<BaseOperation> operationList = operations.getOperations();
                    if (operationList != null) {
                        // This is set even for an empty list. An empty batch still asks the cache
                        // for its response and goes round again if that response is not null.
                        hasNewOperation = true;
                        requestData = handleOperations(operationList);
                    } else {
                        LogUtil.debug(LOG_TAG4, "aborted as there is no more operations need to handle and clear the command cache");
                        // A reply with a true status and no list means nothing is left to
                        // acknowledge, so cached responses are dropped.
                        commandCache.clearCache();
                    }
                } else {
                    LogUtil.debug(LOG_TAG4, "aborted as the status is false");
                }
            }
        }
        LogUtil.debug(LOG_TAG4, "Has new Operation: " + hasNewOperation);
        if (hasNewOperation) {
            onFinish();
        }
        LogUtil.debug(LOG_TAG4, "End BaseCommandService service");
    }

    /**
     * parse the operations
     */
    BaseOperations parseOperations(String responseData) {
        if (responseData == null) {
            LogUtil.warn(LOG_TAG4, "The response data is null");
            return null;
        }
        // Comments in the payload are accepted and unknown fields are ignored. A parse failure is
        // logged and yields null, which stops the loop.
        ObjectMapper parser = new ObjectMapper();
        parser.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        parser.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            return parser.readValue(responseData, BaseOperations.class);
        } catch (IOException e) {
            LogUtil.errorWithCause(LOG_TAG4, "Failed to read the response", e);
        }
        return null;
    }

    /**
     * Hook run once after the loop when operations were received; handleIntent does not use the
     * return value.
     */
    protected boolean onFinish() {
        return true;
    }

    /**
     * send the acknowledgements to cloud and get the command from cloud
     */
    abstract String retrieveInfo(JSONObject ackObject);

    /**
     * each class to return the preference name
     */
    abstract String getPreferenceName();

    /**
     * process a specific operation and return the acknowledgement
     */
    abstract JSONObject processOperation(BaseOperation operation);
}
