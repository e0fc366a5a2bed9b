package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.database.DBAdapter;
import app.prefs.PrefUtils;

/**
 * A Knox status update of the agent is stored with its details, and a VPN account update tells the
 * screens to reload the VPN and the client-certificate groups.
 */
@RunWith(RobolectricTestRunner.class)
public class MdmNotificationReceiverTest {
    @Test
    public void vpnStatusIsStoredAndTheGroupsReload() {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.init(app);
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        final List<Integer> reloaded = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloaded.add(intent.getIntExtra("content type", 0));
            }
        }, new IntentFilter("ACTION_GROUP_POLICY_UPDATE"));
        HashMap<String, Boolean> details = new HashMap<>();
        details.put("profile1", false);

        app.sendBroadcast(new Intent("com.telravio.directcontrol.ACTION_MDM_NOTIFICATION_UPDATE")
                .setPackage(app.getPackageName())
                .putExtra("extra_id", "knox_vpn_account")
                .putExtra("extra_status", 1)
                .putExtra("extra_details", details));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(1), DBAdapter.getInstance().getTopLevelKnoxStatuses().get("knox_vpn_account"));
        assertEquals(Integer.valueOf(3), DBAdapter.getInstance().getKnoxStatusMap("knox_vpn_account").get("profile1"));
        assertEquals(List.of(116, 108), reloaded);
    }
}
