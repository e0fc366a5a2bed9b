/*
 * Lists the failures of secure item operations. Each constant implements ErrorMessageSource by
 * returning a string resource from the Context it is given. Callers can hold a constant and turn
 * it into text only once a Context is available. Several constants share one resource, so the text
 * alone does not identify the operation that failed.
 */
package app.util

import android.content.Context
import com.telravio.mdm.samsung.R

enum class SecureItemError : ErrorMessageSource {
    /**
     * Delete returns this same resource, so the two produce identical text.
     */
    GetAlroVanList {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.error_to_load_secure_item_list)
        }
    },
    GetInfo {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.error_to_load_secure_item_info)
        }

    },
    Delete {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.error_to_load_secure_item_list)
        }
    },
    CopyUserName {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.error_to_copy_user_name)
        }
    },
    CopyPassword {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.error_to_copy_password)
        }
    },
    CopyNote {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.error_to_copy_note)
        }
    },
    /**
     * UploadImage and ValidateImage use separate strings for upload failure and validation
     * failure.
     */
    UploadImage {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.secitem_create_image_upload_fail)
        }
    },
    ValidateImage {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.secitem_create_image_validation_fail)
        }
    },
    /**
     * Shares save_secureitem_failed with Save, so a public key fetch failure shows the same text
     * as a save failure.
     */
    FetchPublicKey {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.save_secureitem_failed)
        }
    },
    ValidateUserName {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.secureitem_validate_username)
        }
    },
    Save {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.save_secureitem_failed)
        }
    },
    /**
     * Used for user directory lookups; the message is the user search failure string.
     */
    GetUserDirectories {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.search_users_failed)
        }
    },
    UpdateShareInfo {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.save_secureitem_share_failed)
        }
    },
    UpdateSecureItem {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.error_to_update_secure_item)
        }

    },
    /**
     * The two WebApp constants cover loading and saving of seed information, each with its own
     * TOTP string.
     */
    WebAppFetchSeedInfo {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.error_to_load_totp)
        }
    },
    WebAppSaveSeedInfo {
        override fun getErrorMessage(context: Context): String {
            return context.getString(R.string.error_to_save_totp)
        }
    }
}
