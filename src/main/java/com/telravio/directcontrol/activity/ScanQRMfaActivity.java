package com.telravio.directcontrol.activity;

import android.content.Intent;

/**
 * Enrollment by QR code from the login screen: the scanned enrollment data (JSON with CloudUrl,
 * PodFqdn, UserName, OneTimePass, EnrollInviteId) goes back to LoginMfaActivity as
 * "EnrollmentData", which starts the passwordless login with it.
 */
public class ScanQRMfaActivity extends ScanQRCodeActivity {

    public ScanQRMfaActivity() {
        removeBehaviorId(6);
        removeBehaviorId(7);
    }

    @Override
    public void returnResult(String text) {
        startActivity(new Intent(this, LoginMfaActivity.class)
                .putExtra("EnrollmentData", text)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
