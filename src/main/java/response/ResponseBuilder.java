package response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body that the command loop posts: {"Responses": [{"cmdUid": ..., "Status": ...}]}.
 * An empty list asks for the pending commands without acknowledging any.
 */
public final class ResponseBuilder {
    static final String RESPONSES = "Responses";
    static final String CMD_UID = "cmdUid";
    static final String STATUS = "Status";

    private ResponseBuilder() {
    }

    public static JSONObject newResponse() {
        JSONObject response = new JSONObject();
        try {
            response.put(RESPONSES, new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response;
    }

    public static JSONObject buildResponse(String cmdUid, ResponseStatus status) {
        JSONObject ack = new JSONObject();
        try {
            ack.put(CMD_UID, cmdUid);
            ack.put(STATUS, status.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return ack;
    }
}
