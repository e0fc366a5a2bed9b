package com.telravio.agent.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The old Knox container-creation broadcast reaches the manifest receiver and is sent again under the action the
 * container-state receivers read, with only the code and request id carried over.
 */
@RunWith(RobolectricTestRunner.class)
public class TelravioKnoxIntentConverterReceiverTest {

    @Test
    public void oldCreationStatusIsResentUnderTheNewAction() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle status = new Bundle();
        status.putInt("code", -1011);
        status.putInt("requestId", 7);
        status.putString("extra", "dropped");
        app.sendBroadcast(new Intent("com.samsung.knox.container.creation.status").putExtra("intent", status));
        shadowOf(Looper.getMainLooper()).idle();

        Intent converted = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.samsung.android.knox.intent.action.CONTAINER_CREATION_STATUS".equals(sent.getAction())) {
                converted = sent;
            }
        }
        assertNotNull(converted);
        assertEquals(app.getPackageName(), converted.getPackage());
        Bundle out = converted.getBundleExtra("intent");
        assertEquals(-1011, out.getInt("code"));
        assertEquals(7, out.getInt("requestId"));
        assertEquals(2, out.size());
    }
}
