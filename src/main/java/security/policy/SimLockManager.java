package security.policy;

import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import app.util.SimplePolicy;

import app.database.DBAdapter;
import app.knox.aidl.AgentService;
import app.log.LogUtil;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for dealing with SIM Lock related policies.
 *
 */
public class SimLockManager {

    private static final String TAG="SimLockManager";
    /**
     * In-memory copy of the single stored row for key 109. The three PINs are held as the JSON
     * sub-value and the last result code as its status. Defaults are status 0 and null PINs.
     */
    class SimPinState {
        public SimPinState() {
            statusCode = 0;
            defaultPin = null;
            currentPin = null;
            lastTriedPin = null;
        }
        String defaultPin;
        String currentPin;
        String lastTriedPin;
        int statusCode;
    }

    private AgentService listener;
    private DBAdapter store;

    public SimLockManager (AgentService ag) {
        this.listener = ag;
        this.store = DBAdapter.getInstance();
    }

    /**
     * Query the PIN state and fill the PIN code into a new SimPinState.
     *
     * @return A new SimPinState filled with values from the database.
     */
    private SimPinState readPinState() {
        SimPinState state = new SimPinState();
        HashMap<String, Integer> dbValue = this.store.getPolicySubValueStatus(109);
        if (dbValue != null && !dbValue.isEmpty()) {
            LogUtil.debug(TAG, "dbValue length: "+dbValue.size());
            if (dbValue.entrySet().iterator().hasNext()) {
                // savePinState keeps one row for the key, so only the first entry is read. No row,
                // a null status or bad JSON leave the defaults, and status 0 then permits a new
                // attempt.
                Map.Entry<String, Integer> entry = dbValue.entrySet().iterator().next();
                String subValue = entry.getKey();
                Integer status = entry.getValue();
                if (status != null) {
                    state.statusCode = status;
                    LogUtil.debug(TAG, "statusCode " + state.statusCode);
                }
                try {
                    JSONObject subValueJson = new JSONObject(subValue);
                    // optString returns an empty string for a missing key, so PINs saved as null
                    // come back as "" rather than null. The blank checks treat both alike.
                    state.defaultPin = subValueJson.optString("default_Pin");
                    state.currentPin = subValueJson.optString("current_Pin");
                    state.lastTriedPin = subValueJson.optString("lastTried_Pin");
                } catch (JSONException e) {
                    LogUtil.errorWithCause(TAG, "JsonExcetption while getting the pin in DB", e);
                }

                if (StringUtils.isNotBlank(state.defaultPin)) {
                    LogUtil.debug(TAG, "defaultPin set");
                }

                if (StringUtils.isNotBlank(state.currentPin)) {
                    LogUtil.debug(TAG, "currentPin set");
                }
            }
        }
        return state;
    }

    /**
     * Get Result code for Sim Lock
     *
     * @param policy The policy data.
     * @return The result code for the current Sim Lock.
     */
    public static int getResultCode(SimplePolicy policy) {
        // Returns -1 for a null or unsupported policy, or when no status is stored.
        // getStatusMessage maps -1 to the generic failure prompt.
        if(policy != null && policy.policySupported) {
            DBAdapter adapter = DBAdapter.getInstance();
            HashMap<String, Integer> dbValue = adapter.getPolicySubValueStatus(109);
            if (dbValue != null && !dbValue.isEmpty()) {
                if (dbValue.entrySet().iterator().hasNext()) {
                    Map.Entry<String, Integer> entry = dbValue.entrySet().iterator().next();
                    Integer status = entry.getValue();
                    if (status != null) {
                        int statusCode = status;
                        LogUtil.debug(TAG, "resultCode " + statusCode);
                        return statusCode;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Detects if there is no SIM card installed.
     *
     * @return Returns true if the SIM card is absent.
     */
    public static boolean isSimAbsent() {
        Context context = IdentityApplication.getInstance().getApplicationContext();
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Only SIM_STATE_ABSENT counts; a SIM that is locked or not yet ready is not absent.
        return (manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT);
    }

    /**
     * Gets messages based on Sim Lock state.
     *
     * @param policy Policy
     * @return Aplicable message for SIM lock based on the error code
     */
    public static String getStatusMessage(SimplePolicy policy) {
        Context context = IdentityApplication.getInstance().getApplicationContext();
        // Fallback message for a null policy and for codes without a case below.
        int messageId = R.string.policy_device_fail_prompt; 

        if(policy != null) {
            if(!policy.policySupported) {
                // For an unsupported policy the stored code is not consulted, and a missing SIM is
                // reported as not ready.
                if (isSimAbsent()) {
                    messageId = R.string.sim_pin_id_not_ready;
                } else {
                    messageId = R.string.policy_not_supported_prompt;
                }
            } else {
                int statusCode = getResultCode(policy);
                switch(statusCode) {

                    case 0:
                        messageId =  R.string.sim_pin_success;
                        break;
                    case 9:
                        messageId =  R.string.sim_pin_id_not_ready;
                        break;
                    case 1:
                        messageId =  R.string.sim_pin_failed;
                        break;
                    case 2:
                        messageId =  R.string.sim_pin_invalid_code;
                        break;
                    case 3:
                        messageId =  R.string.sim_pin_incorrect_code;
                        break;
                    case 5:
                        messageId =  R.string.sim_pin_already_unlocked;
                        break;
                    case 6:
                        messageId =  R.string.sim_pin_blocked_by_puk;
                        break;
                    case 8:
                        messageId =  R.string.sim_pin_max_retries_exceeded;
                        break;
                    case 10:
                        messageId =  R.string.sim_pin_database_error;
                        break;
                    case 11:
                    case 12:
                        messageId =  R.string.sim_pin_owned_by_other_admin;
                        break;

                    case 100:
                        messageId =  R.string.sim_pin_error_unknown;
                        break;
                    default: LogUtil.error(TAG, "unknow errorcode: " + statusCode); break;
                }
            }
        }

        return context.getString(messageId);
    }

    /**
     * Checks whether the SIM PIN may be applied again for the stored status.
     *
     * @param status stored SIM lock status
     * @param lastTriedPin last tried pin
     * @param currentpin pin to try now
     * @return Returns true if the SIM PIN may be applied again
     */
    private boolean isAllowReapply(int status, String lastTriedPin,String currentpin) {
        boolean ret = false;
        // Codes 0 and 9 always allow a new attempt. The listed failure codes never do, and neither
        // do unknown codes.
        switch(status) {

            case 0:
            case 9:
                ret = true;
                break;
            case 1:
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 100:
                break;
            case 2:
            case 3:
                // does not allow re-apply if last tried pin is current pin.
                if(StringUtils.isNotBlank(lastTriedPin)) {
                    ret = !(lastTriedPin.equals(currentpin));
                } 
                break;
            default:
                LogUtil.debug(TAG, "unknown status result code " + status);
                break;
        }

        LogUtil.debug(TAG, "getIsAllowReapply:" + ret + " result: "+status);
        return ret;
    }

    /**
     * Sets and saves SIM Lock status.
     *
     * @param state SIM lock status
     */
    private void savePinState(SimPinState state) {
        // If building the JSON fails, the old row is already deleted and no new row is written.
        try {
            // should clear old records to avoid dirty data.
             int delNum  = this.store.deletePolicySubValues(109);
             LogUtil.debug(TAG,"saveResult deleted old record: "  + delNum);
             // JSONObject.put removes the key for a null value, so unset PINs are absent from the
             // saved JSON.
             JSONObject stateJson = new JSONObject();
             stateJson.put("default_Pin", state.defaultPin);
             stateJson.put("current_Pin", state.currentPin);
             stateJson.put("lastTried_Pin", state.lastTriedPin);
            
             ContentValues values = new ContentValues();
             values.put("policykey", Integer.valueOf(109));
             values.put("policy_subvalue", stateJson.toString());
             values.put("policy_subvalue_status", Integer.valueOf(state.statusCode));
            
             long ret = this.store.insertPolicySubValue(values);
             LogUtil.debug(TAG,"saveResult new record: "  + ret);
        } catch (JSONException e) {
            LogUtil.errorException(TAG, e);
        }
    }
 
    /**
     * Resets the SIM lock back to the default SIM PIN
     * in order to disable the SIM Pin.
     *
     * @return True if the SIM Lock is cleared.
     */
    public boolean resetSimLock() {
        boolean enableSuccess = false;
        try {
            SimPinState state = readPinState();
            int status = 0; // success
            // Both PINs are needed. The card is first set back to the default PIN, and the lock is
            // then disabled with that default PIN.
            if (StringUtils.isNotBlank(state.defaultPin)
                    && StringUtils.isNotBlank(state.currentPin)) {

                // change current pin to default pin when they differ
                if (!state.defaultPin.equals(state.currentPin)) {
                    status = this.listener
                            .changeSimPinCode(state.currentPin, state.defaultPin);
                    LogUtil.debug(TAG, "change curent pin to default pin " + status);
                }
            
                // A failed change skips the disable call and keeps the change's status.
                if (status == 0) {
                    status = this.listener.disableSimPinLock(state.defaultPin);
                    LogUtil.info(TAG,"disable Sim pin " + status);
                } else {
                    LogUtil.error(TAG,"reset pin failed error code:" + status);
                }
                if(status == 0) {
                    // reset success
                     enableSuccess = true;
                } 
            } else {
                // no default pin saved, nothing to reset
                LogUtil.debug(TAG, "Don't do anything as there is no any default pin saved");
            }
            // Status 9 means the card was not ready, so the PINs are kept and the status is stored
            // for a later retry. Any other outcome, including no saved PIN, clears the stored row.
            if(status == 9) {
                LogUtil.info(TAG,"Sim card is not ready when disable");
                // just update status database
                if(state.statusCode != status) {
                    state.statusCode = status;
                    savePinState( state);
                }
            } else {
                // clear sub value status table
                int delNum  = this.store.deletePolicySubValues(109);
                LogUtil.debug(TAG,"Clear sub value status " + delNum);
            }
        } catch (RemoteException e) {
            LogUtil.errorException(TAG, e);
        }
        
        LogUtil.debug(TAG,"resetSIMLock: " + enableSuccess);
        return enableSuccess;
    }

    /**
     * Set SIM Lock
     *
     * @param policy SIM lock policy
     * @return Return true when success in setting SIM lock
     */
    public boolean setSimLock(SimplePolicy policy) {
        // -1 stays when no attempt is made, and nothing is saved in that case.
        int status  = -1;
        boolean success  = false;
        String data = policy != null?policy.policyValue:null;
        try {
            SimPinState state = this.readPinState();
            // check policy value which is JSON object string
            if(data != null) {
                JSONObject dataJson = new JSONObject(data);
                // when there is a current pin saved, use it as old pin
                String oldPin =  dataJson.optString("defaultPin");
                String newPin =  dataJson.optString("newPin");
                if(StringUtils.isNotBlank(state.currentPin)) {
                    oldPin = state.currentPin;
                }
                // re-apply only when the stored status allows it
                if(this.isAllowReapply(state.statusCode,state.lastTriedPin, oldPin)) {
                    // try to change pin
                    status = this.listener.changeSimPinCode(oldPin, newPin);
                    state.lastTriedPin = oldPin;
                    LogUtil.debug(TAG,"changeSimPinCode: " + status);

                    // Status 5 is taken as a card without the PIN lock enabled. The lock is
                    // enabled with the old PIN, and then the change is tried again.
                    if (status == 5) {
                        // SIM lock is not enabled yet, enable it first
                        status = this.listener.enableSimPinLock(oldPin);
                        LogUtil.debug(TAG,"enableSimPinLock: " + status);

                        if (status == 0) {
                            // oldPin will be used as defaultPin.
                            if (StringUtils.isBlank(state.defaultPin)) {
                                LogUtil.debug(TAG, "enable success, save default pin");
                                // The default is set only if none exists yet, so resetSimLock can
                                // later restore the first PIN that worked.
                                state.defaultPin = oldPin;
                                state.currentPin = oldPin;
                            }

                            // Secondly we try to change the SIM lock.
                            status = this.listener
                                    .changeSimPinCode(oldPin, newPin);
                            state.lastTriedPin = newPin; 
                            LogUtil.debug(TAG, "changeSimPinCode: " + status);

                            if (status == 0) {
                                // save new pin as current pin, used to disable later
                                LogUtil.debug(TAG, "chnage Sim Pin Code success, save new Pin");
                                state.currentPin = newPin;
                            }
                        }
                    } else if (status == 0) { // normal case
                        // oldpin will be used as default pin
                        if (StringUtils.isBlank(state.defaultPin)) {
                            LogUtil.debug(TAG, "change success, save default pin");
                            state.defaultPin = oldPin;
                        }
                        LogUtil.debug(TAG, "change success, save new pin");
                        state.currentPin = newPin;
                    }
                    if(status == 0) {
                        success = true;
                    }
                    // The result is stored even on failure, so isAllowReapply sees it on the next
                    // attempt.
                    state.statusCode = status;
                    this.savePinState(state);
                } else {
                    LogUtil.debug(TAG,"Don't allow to reapply");
                }
            } else {
                    LogUtil.error(TAG,"policy value shouldn't be null");
            }
        } catch (JSONException e) {
            // On a JSON or remote error the state is not saved, and false is returned.
            LogUtil.errorException(TAG, e);
        } catch (RemoteException e) {
            LogUtil.errorException(TAG, e);
        }
        LogUtil.debug(TAG,"setSIMlock: " + success);
        return success;
    }
}
