/*
 * Queues Knox commands as database rows through DBAdapter. Each sender writes a different command
 * type number with its parameters joined by "|", and skips the write when the policy id is empty.
 * notifyRemoteService calls getStatus on the Knox agent service when one is bound and logs any
 * RemoteException. getInstance creates the single instance on first call without locking.
 */
package app.policy7;

import android.os.RemoteException;
import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import app.database.DBAdapter;
import app.knox.aidl.KnoxAgentService;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;

public final class KnoxCommandManager {
    private static final String TAG = "KnoxCommandManager";

    private DBAdapter commandSender;
    private static KnoxCommandManager instance;

    private KnoxCommandManager() {
        commandSender = DBAdapter.getInstance();
    }

    public static KnoxCommandManager getInstance(){
        if (instance == null) {
            instance = new KnoxCommandManager();
        }

        return instance;
    }

    public void notifyRemoteService(){
        KnoxAgentService mirroringService = SamsungAgentManager.getInstance().getKnoxAgentService();
        if (mirroringService != null) {
            try {
                mirroringService.getStatus();
            } catch (RemoteException e) {
                LogUtil.warnException(TAG, e);
            }
        }
    }

    /**
     * The emptiness check on param always passes, because param already holds the policy id and a
     * separator, so the row is always "policyId|type|extra".
     */
    public void sendCommandWithIdAndExtra(String policyId, int type, String extra){
        if (!TextUtils.isEmpty(policyId)) {
            String param = policyId +"|"+type;
            if (!StringUtils.isEmpty(param)) {
                param = param +"|" + extra;
            }
            commandSender.insertKnoxCommandWithParam(32, param);
        }
    }

    public void sendCommandWithValue(String policyId, String value){
        if (!TextUtils.isEmpty(policyId)) {
            String param = policyId +"|"+value;
            commandSender.insertKnoxCommandWithParam(30, param);
        }
    }

    public void sendSimpleCommand(String policyId){
        if (!TextUtils.isEmpty(policyId)) {
            commandSender.insertKnoxCommandWithParam(31, policyId);
        }
    }

    public void sendDeviceCommand(String policyId){
        if (!TextUtils.isEmpty(policyId)) {
            commandSender.insertKnoxCommandWithParam(33, policyId);
        }
    }

    /**
     * The row is written only when both policyId and action are non-empty; value is appended as
     * given.
     */
    public void sendTripleCommand(String policyId, String action, String value){
        if (!TextUtils.isEmpty(policyId) && !TextUtils.isEmpty(action)) {
            String param = policyId +"|"+ action + "|" + value;
            commandSender.insertKnoxCommandWithParam(34, param);
        }
    }

}
