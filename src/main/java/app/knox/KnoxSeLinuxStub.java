/*
 * Implements the policy service methods so that each one logs a warning and returns false or 0,
 * with no other effect.
 */
package app.knox;

import android.content.Context;
import android.os.RemoteException;

import app.log.LogUtil;

public class KnoxSeLinuxStub extends PolicyServiceStub {

	public KnoxSeLinuxStub(Context context) {
		super(context);
	}

	@Override
	public boolean setAdminEnabled(boolean enabled) throws RemoteException {
		// Each override logs under the inherited logTag and returns a fixed value, so callers get
		// false or 0 whatever the arguments.
		LogUtil.warn(logTag, "amsSetEnforce is no longer Supported in Knox 3.0");
		return false;
	}

	@Override
	public int getErrorCode() throws RemoteException {
		LogUtil.warn(logTag, "revokeSELinuxPolicy is no longer Supported in Knox 3.0");
		// Zero is returned as the error code without any check being made.
		return 0;
	}

	@Override
	public boolean isAmsEnforced() throws RemoteException {
		LogUtil.warn(logTag, "amsGetEnforce is no longer Supported in Knox 3.0");
		return false;
	}


	@Override
	public boolean isEncrypted() throws RemoteException {
		LogUtil.warn(logTag, "setSELinuxEnforcing is no longer Supported in Knox 3.0");
		return false;
	}

	@Override
	public int verifySignature(byte[] signature) throws RemoteException {
		// The byte array argument here and in the methods below is never read.
		LogUtil.warn(logTag, "setSELinuxPolicy is no longer Supported in Knox 3.0");
		return 0;
	}

	@Override
	public int importKey(byte[] key) throws RemoteException {
		LogUtil.warn(logTag, "setPropertyContexts is no longer Supported in Knox 3.0");
		return 0;
	}

	@Override
	public int encryptData(byte[] file) throws RemoteException {
		LogUtil.warn(logTag, "setSEAppContexts is no longer Supported in Knox 3.0");
		return 0;
	}

	@Override
	public boolean setAmsLogLevel(int logLevel) throws RemoteException {
		LogUtil.warn(logTag, "amsSetLogLevel is no longer Supported in Knox 3.0");
		return false;
	}

	@Override
	public int decryptData(byte[] file) throws RemoteException {
		LogUtil.warn(logTag, "setFileContexts is no longer Supported in Knox 3.0");
		return 0;
	}

	@Override
	public boolean isSELinuxEnforced() throws RemoteException {
		LogUtil.warn(logTag, "getSELinuxMode is no longer Supported in Knox 3.0");
		return false;
	}

	@Override
	public int getMode() throws RemoteException {
		LogUtil.warn(logTag, "getSEAndroidAgent is no longer Supported in Knox 3.0");
		return 0;
	}
}
