package app.cipher;

import android.app.Application;
import android.content.Context;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;

/**
 * The class that uses {@link CipherFactory} to encrypt and decrypt values
 *
 */

public class CipherController {

    private static CipherController instance = null;

    private static Context appContext;


    // enforce the singleton pattern
    private CipherController(Context context) {
        if (context == null) {
            throw new RuntimeException("you must init CipherController");
        }
        if (!(context instanceof Application)) {
            throw new RuntimeException("must use an ApplicationContext");
        }
        appContext = context;
    }

    private int encryptToBuilder(String value, StringBuilder builder) {

        if (StringUtils.isNoneBlank(value)) {
            CipherManager cipherManager = CipherFactory.getManager(appContext);
            String encryptedValue = cipherManager.encrypt(value);
            // If the cipherManager is failed to encrypt values, fallback to CipherManagerDefault that keeps
            // the same values in a special format.
            if (encryptedValue == null) {
                cipherManager = CipherFactory.getManagerForType(appContext, CipherFactory.TYPE_DEFAULT);
                encryptedValue = cipherManager.encrypt(value);
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("EncryptedText", encryptedValue);
                jsonObject.put("EncryptedType", cipherManager.getType());
                builder.append(jsonObject.toString());
                return cipherManager.getType();
            } catch (JSONException e) {
                LogUtil.errorWithCause("CipherController", "encrypt failed:", e);
            }
        }
        return -1;
    }

    /**
     * get the singleton CipherController object
     * @return a {@link CipherController} object
     */
    @SuppressWarnings("unused")
    public static CipherController getInstance() {
        if (instance == null) {
            synchronized (CipherController.class) {
                if (instance == null) {
                    instance = new CipherController(appContext);
                }
            }
        }
        return instance;
    }


    /**
     * the app must call this to create the singleton CipherController instance
     * @param context the context of APP
     */
    public static void init(Context context) {
        instance = new CipherController(context);
    }


    /**
     * decrypt the value that was encrypted with {@link #encrypt}
     * @param value word to be decrypted in string
     * @return word that's decrypted
     */
    public String decrypt(String value) {

        if (StringUtils.isNoneBlank(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                String encryptedText = jsonObject.getString("EncryptedText");
                int type = jsonObject.getInt("EncryptedType");
                CipherManager cipherManager = CipherFactory.getManagerForType(appContext, type);
                return cipherManager.decrypt(encryptedText);
            } catch (JSONException e) {
                LogUtil.errorWithCause("CipherController", "decrypt failed as it's in old format", e);
                //return directly as it's in the old format which is not encrypted by managers
                return value;
            }
        }
        return value;
    }

    /**
     * encrypt given value with the default manager, or keep it as is with the
     * default manager if that fails.
     *
     * @param orig The string value to be encrypted
     * @return The encrypted value
     */
    @SuppressWarnings("unused")
    public String encrypt(String orig) {
        StringBuilder builder = new StringBuilder();
        int type = encryptToBuilder(orig, builder);

        if (type >= 0) {
            return builder.toString();
        }
        return orig;
    }


}
