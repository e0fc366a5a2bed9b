package com.telravio.android.rest.data;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the QR code login portal (IdentityRetrofitService.qrCodeLoginPortal).
 */
@Keep
public class QRCodeLoginResult {
    @SerializedName("success")
    public boolean success;

    @SerializedName("Message")
    public String message;
}
