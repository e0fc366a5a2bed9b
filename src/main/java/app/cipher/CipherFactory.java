/*
 * Maps the integer type codes stored with encrypted values to CipherManager implementations.
 * Keystore-backed managers for TYPE_M and TYPE_PRE_M are built lazily and cached in static fields.
 * If building one throws CipherException, or the code is unknown, a new pass-through
 * CipherManagerDefault is returned. New encryption uses TYPE_M through getManager.
 */
package app.cipher;

import android.content.Context;

import app.log.LogUtil;

/**
 * A class that provides the capability of getting {@link CipherManager} and encrypting values with it.
 */

public class CipherFactory {

    /**
     * These codes are persisted as EncryptedType and passed back to getManagerForType on decrypt,
     * so changing a value would send old records to another manager.
     */
    static final int TYPE_M = 1;
    static final int TYPE_DEFAULT = 0;
    static final int TYPE_PRE_M = 2;

    private static CipherManagerM managerM = null;
    private static CipherManagerPreM managerPreM = null;

    /**
     * A failed constructor leaves managerM null, so the next call tries again.
     */
    private static synchronized CipherManagerM getManagerM() throws CipherException {
        if (managerM == null) {
            managerM = new CipherManagerM();
        }
        return managerM;
    }

    /**
     * The context is used only on first creation; later calls return the cached instance and
     * ignore it.
     */
    private static synchronized CipherManagerPreM getManagerPreM(Context context) throws CipherException {
        if (managerPreM == null) {
            managerPreM = new CipherManagerPreM(context);
        }
        return managerPreM;
    }

    public static int getDefaultType() {
        return TYPE_M;
    }

    public static CipherManager getManager(Context context) {
        return getManagerForType(context, getDefaultType());
    }

    /**
     * Example: type 2 whose keystore fails to load logs and returns a default manager; type 5
     * returns a default manager with no log.
     */
    public static CipherManager getManagerForType(Context context, int type) {
        if (type == TYPE_M) {
            try {
                return getManagerM();
            } catch (CipherException e) {
                LogUtil.errorWithCause("CipherFactory", "failed to get CipherManagerM and fallback to CipherManagerDefault: ", e);
            }
        } else if (type == TYPE_PRE_M) {
            try {
                return getManagerPreM(context);
            } catch (CipherException e) {
                LogUtil.errorWithCause("CipherFactory", "failed to get CipherManagerPreM and fallback to CipherManagerDefault: ", e);
            }
        }
        // A fresh instance on each call; it holds no state.
        return new CipherManagerDefault();
    }
}
