package com.telravio.directcontrol.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;
import app.authentication.ScanQrCodeFragment;

/**
 * Scans an authenticator QR code with ScanQrCodeFragment. The text comes back under "uri" with
 * RESULT_OK; the manual-entry button answers RESULT_FIRST_USER.
 */
public class ScanQRCodeActivity extends AppLockBaseActivity {

    private static final int CAMERA_REQUEST = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_qr_code_activity);
        findViewById(R.id.enter_key_manually_button).setOnClickListener(v -> {
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        });
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ScanQrCodeFragment())
                    .commit();
        }
    }

    public void returnResult(String text) {
        setResult(Activity.RESULT_OK, new Intent().putExtra("uri", text));
        finish();
    }
}
