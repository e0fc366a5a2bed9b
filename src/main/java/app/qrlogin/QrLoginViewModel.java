/*
 * Sends a scanned QR code to the identity service and publishes loading, success or error states
 * through loginResult. init must run before sendCodeToServer, because it sets service from the
 * component holder. Each request's subscription is added to disposables, and both outcomes end in
 * a post to loginResult.
 */
package app.qrlogin;

import androidx.lifecycle.MutableLiveData;

import com.telravio.android.rest.data.QRCodeLoginResult;

import app.api.IdentityApi;
import app.di.ApiResult;
import app.di.BaseViewModel;
import app.di2.ComponentHolder;
import app.log.LogUtil;
import identity.sdk.ValidationException;

public class QrLoginViewModel extends BaseViewModel {
    String tag = this.getClass().getSimpleName();
    /**
     * Null until init is called.
     */
    private IdentityApi service;
    /**
     * States are posted with postValue, so sendCodeToServer can run on any thread.
     */
    MutableLiveData<ApiResult<QRCodeLoginResult>> loginResult = new MutableLiveData<>();

    public QrLoginViewModel() {
    }

    private void handleLoginResult(QRCodeLoginResult result) throws Exception {
        LogUtil.debug(tag, "sendCodeToServer: success : " + result.success + " mes:" + result.message);
        // A reply with success false becomes an error state that carries the server's message,
        // with no data.
        if(result.success) {
            loginResult.postValue(ApiResult.Companion.success(result));
        } else {
            loginResult.postValue(ApiResult.Companion.error(result.message,null, null));
        }
    }

    private void postError(Throwable error) {
        loginResult.postValue(ApiResult.Companion.error(error.getLocalizedMessage(),null, null));
    }

    public void init() {
        service = ComponentHolder.getComponent().getCoreService();
    }

    public void sendCodeToServer(String qrcode) {
        // Loading is posted before subscribing so the spinner shows while the request runs. A
        // ValidationException is posted as an error, so a result still follows that loading state.
        loginResult.postValue(ApiResult.Companion.loading(null));
        try {
            // Both the success and the error callback post a final state.
            disposables.add(service.observeQrCodeLogin(qrcode)
                    .subscribe(result -> {
                        handleLoginResult(result);
                    },
                            (error) -> {
                                postError(error);
                            }));
        } catch (ValidationException e) {
            e.printStackTrace();
            // A ValidationException thrown when the request is built is posted as an error state,
            // the same way a failed request is.
            postError(e);
        }
    }
}
