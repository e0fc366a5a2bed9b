/*
 * Answers each policy service call by running its body through securityCall, with false or -1 as
 * the default. The two enforcement queries fetch a SEAMSPolicy for the inherited context on every
 * call and turn its mode into a boolean. Setting the AMS log level forwards the flag and maps the
 * return code to a boolean. No state is kept between calls, so the methods can run in any order.
 */
package app.knox;

import android.content.Context;
import android.os.RemoteException;

import com.samsung.android.knox.seams.SEAMSPolicy;

import app.log.LogUtil;

/**
 * Only isAmsEnforced, isSELinuxEnforced and setAmsLogLevel call SEAMSPolicy. Every other method logs and
 * returns a fixed -1 or false without touching the platform, matching the default passed to
 * securityCall.
 */
public class SeLinuxPolicyImpl extends PolicyServiceStub {

    public SeLinuxPolicyImpl(Context context) {
        super(context);
    }

    @Override
    public boolean setAdminEnabled(final boolean enabled) throws RemoteException {
        // The enabled value appears only in the log line; the body returns false whatever is
        // passed.
        return securityCall(new SecureCall<Boolean>() {
            public Boolean call() throws Exception {
                int ret = -1;
                LogUtil.debug(logTag, "amsSetEnforce, value: " + enabled + " ret: " + ret);
                return false;
            }
        }, Boolean.valueOf(false)).booleanValue();
    }

    @Override
    public int getErrorCode() throws RemoteException {
        // The body always yields -1, the same value given as the default.
        return securityCall(new SecureCall<Integer>() {
            public Integer call() throws Exception {
                int ret = -1;
                LogUtil.debug(logTag, "revokeSELinuxPolicy: " + ret);
                return ret;
            }
        }, -1).intValue();
    }

    @Override
    public boolean isAmsEnforced() throws RemoteException {
        return securityCall(new SecureCall<Boolean>() {
            public Boolean call() throws Exception {
                SEAMSPolicy ses = SEAMSPolicy.getInstance(context);
                int ret = ses.getAMSMode();
                // Mode 1 reads as enforced; any other mode, such as 0, gives false.
                boolean isEnforced = (ret == 1) ? true : false;
                LogUtil.debug(logTag, "isEnforced: " + isEnforced);
                return isEnforced;
            }
        }, Boolean.valueOf(false)).booleanValue();
    }

    @Override
    public boolean isEncrypted() throws RemoteException {
        return securityCall(new SecureCall<Boolean>() {
            public Boolean call() throws Exception {
                boolean ret = false;
                LogUtil.debug(logTag, "setSELinuxEnforcing ret: " + ret);
                return ret;
            }
        }, Boolean.valueOf(false)).booleanValue();
    }

    @Override
    public int verifySignature(byte[] keyData) throws RemoteException {
        // Returns -1 for any keyData, null or empty included.
        return securityCall(new SecureCall<Integer>() {
            public Integer call() throws Exception {
                int ret = -1;
                LogUtil.debug(logTag, "sePolicy: " + ret);
                return ret;
            }
        }, -1).intValue();
    }

    @Override
    public int importKey(byte[] keyData) throws RemoteException {
        return securityCall(new SecureCall<Integer>() {
            public Integer call() throws Exception {
                int ret = -1;
                LogUtil.debug(logTag, "setPropertyContexts: " + ret);
                return ret;
            }
        }, -1).intValue();
    }

    @Override
    public int encryptData(byte[] encryptedData) throws RemoteException {
        return securityCall(new SecureCall<Integer>() {
            public Integer call() throws Exception {
                int ret = -1;
                LogUtil.debug(logTag, "setSEAppContexts: " + ret);
                return ret;
            }
        }, -1).intValue();
    }

    @Override
    public boolean setAmsLogLevel(final int flag) throws RemoteException {
        return securityCall(new SecureCall<Boolean>() {
            public Boolean call() throws Exception {
                // The flag is passed to the platform unchanged.
                int ret = SEAMSPolicy.getInstance(context).setAMSLogLevel(flag);
                LogUtil.debug(logTag, "amsSetLogLevel, flag: " + flag + " ret: " + ret);
                // A return of 0 counts as success; any other code, such as -1, gives false.
                return ret == 0 ? true:false;
            }
        }, Boolean.valueOf(false)).booleanValue();
    }

    @Override
    public int decryptData(byte[] encryptedData) throws RemoteException {
        return securityCall(new SecureCall<Integer>() {
            public Integer call() throws Exception {
                int ret = -1;
                LogUtil.debug(logTag, "setFileContexts: " + ret);
                return ret;
            }
        }, -1).intValue();
    }

    @Override
    public boolean isSELinuxEnforced() throws RemoteException {
        return securityCall(new SecureCall<Boolean>() {
            public Boolean call() throws Exception {
                SEAMSPolicy ses = SEAMSPolicy.getInstance(context);
                int ret = ses.getSELinuxMode();
                // Same mapping as isAmsEnforced: only mode 1 gives true.
                boolean isEnforced = ret == 1 ? true : false;
                LogUtil.debug(logTag, "getSELinuxMode ret: "+ isEnforced);
                return isEnforced;
            }
        }, Boolean.valueOf(false)).booleanValue();
    }

    @Override
    public int getMode() throws RemoteException {
        // The body always yields -1, the same value given as the default.
        return securityCall(new SecureCall<Integer>() {
            public Integer call() throws Exception {
                int ret = -1;
                LogUtil.debug(logTag, "getSEAndroidAgent: " + ret);
                return ret;
            }
        }, -1).intValue();
    }
}
