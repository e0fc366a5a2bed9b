package app.credential

import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import principals.PrincipalType

/**
 * A user (or group/role) found by the directory search, or the principal a secure item is shared
 * with. principal is its login name and id its directory id (the principal id a share sends).
 * selected is the pick state shown by the search list; it is not carried across screens.
 */
class CredentialItem(
    val principalType: PrincipalType,
    val name: String?,
    val principal: String?,
    val id: String? = principal
) : Parcelable {

    val selected = MutableLiveData(false)

    val username: String? get() = principal
    val displayName: String? get() = name
    val title: String get() = if (name.isNullOrEmpty()) principal ?: "" else name
    val detail: String get() = if (name.isNullOrEmpty()) "" else principal ?: ""
    val checked: MutableLiveData<Boolean> get() = selected

    fun userId(): String? = id
    fun selectedState(): MutableLiveData<Boolean> = selected

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(principalType.name)
        dest.writeString(name)
        dest.writeString(principal)
        dest.writeString(id)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CredentialItem> {
            override fun createFromParcel(source: Parcel): CredentialItem = CredentialItem(
                PrincipalType.valueOf(source.readString()!!),
                source.readString(),
                source.readString(),
                source.readString()
            )

            override fun newArray(size: Int): Array<CredentialItem?> = arrayOfNulls(size)
        }
    }
}
