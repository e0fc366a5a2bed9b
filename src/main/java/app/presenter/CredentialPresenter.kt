package app.presenter

import app.credential.CredentialItem

/** Told when a user row of the search list (CredentialItemBinding) is tapped. */
interface CredentialPresenter {
    fun onUserSelected(item: CredentialItem)
}
