/*
 * Concrete command service that posts each round's acknowledgement through the identity API and
 * dispatches each received operation by its operation name. It reports an Acknowledged or Failure
 * response per command uid. Profile commands decode property-list content, store it and pass it to
 * the shared profile controller. Notification commands go to the notification controller, and
 * derived-credential commands go to the derived credential manager as named actions. After any
 * batch of operations, the controller reloads its policies.
 */
package com.telravio.directcontrol.command;

import com.telravio.directcontrol.command.payload.BaseOperation;
import com.telravio.directcontrol.command.payload.ClientProfileParser;
import response.ResponseBuilder;
import response.ResponseStatus;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.cert.DerivedCredentialManager;
import app.log.LogUtil;
import app.notification.NotificationController;
import app.policy6.ProfileController;
import app.util.ProfileUtils;
import identity.sdk.ValidationException;
import policy2.PolicyManagerHolder;

import com.dd.plist.NSDictionary;
import com.dd.plist.JSONPropertyListParser;
import com.dd.plist.PListUtils;

import java.io.IOException;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientCommandService extends BaseCommandService {
    static final String TAG = ClientCommandService.class.getSimpleName();
    /**
     * Preference file backing the command cache, derived from the class name so it does not
     * collide with other command services.
     */
    public static final String PREFERENCE_NAME = ClientCommandService.class.getName() + "_preference";

    private ProfileController profileManager = PolicyManagerHolder.getManager();
    private NotificationController operationManager = NotificationController.getInstance();

    /**
     * Constant names must match the operation strings from the server exactly, since lookup is by
     * name.
     */
    enum CommandType {
        InstallClientAppProfile,
        SendCmaChallenge,
        SendMessageNotification,
        EnrollmentAnnouncement,
        RemoveClientAppProfile,
        GenericNotificationMessage,
        RemoveClientNotification,
        FetchDerivedCredential,
        SendPublicKeyForDerivedCreds
    }

    @Override
    protected boolean onFinish() {
        // Policies are reloaded once after the whole run, not after each install or removal.
        profileManager.loadPolicies();
        return super.onFinish();
    }

    @Override
    String getPreferenceName() {
        return PREFERENCE_NAME;
    }

    @Override
    JSONObject processOperation(BaseOperation operation) {
        JSONObject result = null;
        // EnumUtils.getEnum returns null for an unknown or null name instead of throwing, so such
        // commands are answered with UnknownCommand below.
        CommandType type = EnumUtils.getEnum(CommandType.class, operation.getOperation());

        if (type == null) {
            LogUtil.error(TAG, "Unknown command: " + type);
            result = ResponseBuilder.buildResponse(operation.getCmdUid(), ResponseStatus.UnknownCommand);
            return result;
        }

        // Any exception from a handler, including content parse errors, becomes a Failure
        // response, so one bad command does not stop the batch.
        try {
            switch (type) {
                case InstallClientAppProfile:
                    result = installClientAppProfile(operation);
                    break;
                case SendCmaChallenge:
                // Four notification-style commands share one handler, and the controller decides
                // from the operation what to create.
                case SendMessageNotification:
                case EnrollmentAnnouncement:
                case GenericNotificationMessage:
                    result = handleNotification(operation);
                    break;
                case RemoveClientAppProfile:
                    result = removeClientAppProfile(operation);
                    break;
                case RemoveClientNotification:
                    result = removeClientNotification(operation);
                    break;
                case FetchDerivedCredential:
                    // Both derived-credential commands pass the decoded content to the manager
                    // together with an action string, and the manager's boolean result decides the
                    // status.
                    result = sendIntentOperation("com.telravio.directcontrol.action.FETCH_DERIVED_CREDENTIAL", operation);
                    break;
                case SendPublicKeyForDerivedCreds:
                    result = sendIntentOperation("com.telravio.directcontrol.action.SEND_DC_PUBLICKEY", operation);
                    break;
                default:
                    LogUtil.warn(TAG, "Unknown command: " + type);
                    result = ResponseBuilder.buildResponse(operation.getCmdUid(), ResponseStatus.UnknownCommand);
                    break;
            }
        } catch (Exception e) {
            LogUtil.warn(TAG, "failed to handle: " + type + " with: " + e);
            result = ResponseBuilder.buildResponse(operation.getCmdUid(), ResponseStatus.Failure);
        }

        return result;
    }

    @Override
    String retrieveInfo(JSONObject requestData) {
        IdentityApi api = ApiProvider.getInstance(this);
        try {
            // Any of the three caught failures returns null, which BaseCommandService treats as
            // the end of the loop.
            return api.postForText(requestData);
        } catch (ValidationException e) {
            LogUtil.errorWithCause(TAG, "retrieveInfo ", e);
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "retrieveInfo ", e);
        } catch (IOException e) {
            LogUtil.errorWithCause(TAG, "retrieveInfo ", e);
        }

        return null;
    }

    JSONObject handleNotification(BaseOperation operation) {
        ResponseStatus status = ResponseStatus.Failure;

        // The status is Acknowledged only when the controller returns a non-null result; otherwise
        // it is Failure.
        if (NotificationController.getInstance().createNotificationFromOperation(operation) != null) {
            status = ResponseStatus.Acknowledged;
        }

        return ResponseBuilder.buildResponse(operation.getCmdUid(), status);
    }

    JSONObject sendIntentOperation(String action, BaseOperation operation) {
        ResponseStatus status = ResponseStatus.Failure;

        DerivedCredentialManager dcMgr = DerivedCredentialManager.getInstance();
        if(dcMgr.handleAction(action, operation.getContent())) {
            status = ResponseStatus.Acknowledged;
        }

        return ResponseBuilder.buildResponse(operation.getCmdUid(), status);
    }

    JSONObject installClientAppProfile(BaseOperation operation) {
        ResponseStatus status = ResponseStatus.Failure;
        // BaseOperation has already Base64-decoded and unwrapped the content. Here it is turned
        // back into bytes with the platform default charset and parsed as a JSON property list.
        NSDictionary map = JSONPropertyListParser.parse(operation.getContent().getBytes());
        // The profile is stored before it is checked, so it stays saved even when the controller
        // rejects it below.
        ProfileUtils.saveProfile(this, map);
        LogUtil.debug(TAG, "installClientAppProfile: " + PListUtils.toJSONPropertyList(map));
        ClientProfileParser parser = new ClientProfileParser().parse(map);
        String id = parser.getId();
        //save the profile
        if (profileManager.queueOrInstallPolicy(id, map)) {
            status = ResponseStatus.Acknowledged;
        } else {
            LogUtil.warn(TAG, "profile " + id + " is Not Recognized");
        }
        return ResponseBuilder.buildResponse(operation.getCmdUid(), status);
    }

    JSONObject removeClientNotification(BaseOperation operation) {
        ResponseStatus status = ResponseStatus.Failure;

        if (NotificationController.getInstance().createRemoveNotification(operation) != null) {
            status = ResponseStatus.Acknowledged;
        }

        return ResponseBuilder.buildResponse(operation.getCmdUid(), status);
    }

    JSONObject removeClientAppProfile(BaseOperation operation) {
        ResponseStatus status = ResponseStatus.Failure;

        // Removal is keyed by the operation's identifier field, not by its content.
        String profileId = operation.getIdentifier();
        LogUtil.debug(TAG, "remove Client App Profile " + profileId);
        //remove the profile
        ProfileUtils.removeProfile(this, profileId);
        // The stored profile has already been deleted by the line above, and the status is
        // Acknowledged only if installPolicy for that id returns true.
        if (profileManager.installPolicy(profileId)) {
            status = ResponseStatus.Acknowledged;
        }

        return ResponseBuilder.buildResponse(operation.getCmdUid(), status);
    }
}
