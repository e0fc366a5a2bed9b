/*
 * Gson model of the Result object inside WebAppsSaveCredentials, holding the challenge id.
 */
package com.telravio.android.rest.data.pojo.webapps

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class WebAppsSaveResult(
    @SerializedName("ChallengeId")
    val challengeId: String = ""
)
