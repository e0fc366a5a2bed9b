package com.telravio.directcontrol.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;
import app.nfc.NfcTagStore;

/**
 * Registers an NFC tag for unlocking the app: the screen listens for a tag while it is shown and
 * stores the first one held to the device.
 */
public class NfcInfoActivity extends AppLockBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.nfc_info_title_b);
        ((TextView) findViewById(R.id.message_text)).setText(
                NfcTagStore.isEnabled() ? R.string.nfc_info_message_b : R.string.nfc_disabled_error_message);
        findViewById(R.id.message_primary_button).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null && adapter.isEnabled()) {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            adapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            NfcTagStore.registerTag(NfcTagStore.toTagId(tag.getId()));
            Toast.makeText(this, R.string.nfc_tag_saved_b, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
