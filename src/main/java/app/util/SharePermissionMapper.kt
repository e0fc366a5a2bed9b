/*
 * Converts between CredentialItem and SharedPermissionsItem and formats expiry dates for sharing.
 * Dates travel as strings of the form Date(millis): toSharedPermissionsItem writes them from
 * nullable longs, and parseDateMillis reads the millis back for formatIsoDate and
 * formatDisplayDateTime to render. A millis value of 0 means no date and renders as an empty
 * string.
 */
package app.util

import android.content.Context
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem
import com.telravio.mdm.samsung.R
import app.credential.CredentialItem
import principals.PrincipalType
import alrovan.viewmodel.SecureItemMode
import java.util.Calendar

class SharePermissionMapper private constructor() {
    companion object {
        fun toSharedPermissionsItem(
            userSearchQueryResults: CredentialItem,
            permissionType: SecureItemMode,
            otherUserCredentialExpiryDate: Long?,
            ownerCredentialExpiryDate: Long?
        ): SharedPermissionsItem {
            // Every mode other than edit counts as view-only, so viewPassword and editPassword are
            // always opposite.
            val isViewMode = (permissionType != SecureItemMode.edit)
            val isOwner = false

            // A null expiry becomes an empty string, and 1234 becomes "Date(1234)", which
            // parseDateMillis turns back into 1234.
            val otherUserExpiryDate =
                if (otherUserCredentialExpiryDate == null){
                    ""
                } else {
                    "Date($otherUserCredentialExpiryDate)"
                }
            val ownerExpiryDate =
                if (ownerCredentialExpiryDate == null){
                    ""
                } else {
                    "Date($ownerCredentialExpiryDate)"
                }

            // isOwner is always false here. A null id becomes an empty string, and the name falls
            // back to principal when it is null or empty.
            return SharedPermissionsItem(
                viewPassword = isViewMode,
                editPassword = !isViewMode,
                permissionType.name,
                userSearchQueryResults.principalType.name,
                isOwner,
                userSearchQueryResults.id ?: "",
                (userSearchQueryResults.name ?: "").ifEmpty { userSearchQueryResults.principal ?: "" },
                ownerExpiryDate,
                otherUserExpiryDate
            )
        }

        /**
         * PrincipalType.valueOf throws IllegalArgumentException when the stored type name matches
         * no constant.
         */
        fun toUserSearchResult(shareInfo: SharedPermissionsItem): CredentialItem {
            return CredentialItem(
                PrincipalType.valueOf(shareInfo.principalType),
                shareInfo.name,
                shareInfo.principal
            )
        }

        fun getItemActionLabel(typeInfo: ItemType, viewPermission: Boolean, applicationContext: Context): String {
            // The item type chooses between note and password wording, and viewPermission chooses
            // between the view and edit label.
            return when {
                typeInfo == ItemType.SecureNote -> {
                    if (viewPermission) applicationContext.getString(R.string.secitem_view_note) else applicationContext.getString(R.string.secitem_edit_note)
                }
                typeInfo == ItemType.Password -> {
                    if (viewPermission) applicationContext.getString(R.string.secitem_view_password) else applicationContext.getString(R.string.secitem_edit_password)
                }
                else -> ""
            }
        }

        fun formatDisplayDate(date: Long) : String {
            // Zero means no date and yields an empty string. Otherwise the formatter is set to the
            // device's default time zone from Calendar before formatting.
            if (date != 0.toLong()) {
                val inputDateFormat = DateFormatUtil.createLocalDateFormat("MMM-dd-yyyy, hh:mm a")
                val timeZone = Calendar.getInstance().timeZone
                inputDateFormat.setTimeZone(timeZone)
                    return DateFormatUtil.formatDate(date, inputDateFormat)
            } else {
                return ""
            }
        }

        fun formatIsoDate(dateValue: String) : String {
            // The millis come from the Date(millis) wrapper, so a plain number or an empty string
            // gives 0 and an empty result.
            val date = SharePermissionMapper.parseDateMillis(dateValue)

            if (date != 0.toLong()) {
                // The output uses an ISO-like pattern, built through createUtcDateFormat, with the
                // zone offset appended by Z.
                val outputDateFormat = DateFormatUtil.createUtcDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                return DateFormatUtil.formatDate(date, outputDateFormat)
            } else {
                return ""
            }
        }

        fun formatDisplayDateTime(dateValue: String) : String {
            // Same parsing as formatIsoDate, but the value is rendered in the device's default
            // time zone with a day-month-year pattern.
            val date = parseDateMillis(dateValue)

            if (date != 0.toLong()) {
                val inputDateFormat = DateFormatUtil.createLocalDateFormat("dd-MMM-yyyy hh:mm a")
                val timeZone = Calendar.getInstance().timeZone
                inputDateFormat.setTimeZone(timeZone)
                return DateFormatUtil.formatDate(date, inputDateFormat)
            } else {
                return ""
            }
        }

        fun parseDateMillis(dateValue: String) : Long {
            val dateStartIndex: Int = dateValue.indexOf("(")
            val dateEndIndex: Int = dateValue.indexOf(")")

            var date: Long = 0

            // Takes the text between the first "(" and the first ")"; when either is missing, the
            // result is 0. For example, "Date(1234)" gives 1234 and "1234" gives 0, while
            // non-numeric content between the brackets makes toLong throw NumberFormatException.
            if (dateStartIndex > -1 && dateEndIndex > -1) {
                date = dateValue.substring(dateStartIndex + 1, dateEndIndex).toLong()
            }
            return date
        }
    }

}
