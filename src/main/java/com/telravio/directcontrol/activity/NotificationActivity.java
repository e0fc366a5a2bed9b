package com.telravio.directcontrol.activity;

import android.os.Bundle;

import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;
import app.authentication.NotificationFragment;

/**
 * The notification list on phones: NotificationFragment full screen, with the intent's extras
 * (NOTIFICATION, EXTRA_ACTION) as its arguments.
 */
public class NotificationActivity extends AppLockBaseActivity {

    public NotificationActivity() {
        addBehaviorId(1);
        removeBehaviorId(10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_activity);
        if (savedInstanceState == null) {
            NotificationFragment fragment = new NotificationFragment();
            if (getIntent().getExtras() != null) {
                fragment.setArguments(new Bundle(getIntent().getExtras()));
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
