package com.telravio.directcontrol.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import activity.behavior.AppLockBaseActivity;

import com.telravio.mdm.samsung.R;

import app.authentication.DeviceOverviewFragment;

public class DeviceOverviewActivity extends AppLockBaseActivity {

    public DeviceOverviewActivity() {
        addBehaviorId(5);
        addBehaviorId(3);
        addBehaviorId(1);
    }

    protected void setupToolbar() {
        // Layouts with the bottom toolbar use configureToolbar(false); others initialize the
        // default toolbar.
        if(hasToolbar(R.id.toolBar_bottom)) {
            configureToolbar(false);
        }
        else {
            initToolbar();
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        getSupportActionBar().setTitle(R.string.device_overview_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_overview_activity);
        setupToolbar();
        // The id is null when the extra is absent, and it is passed to the fragment as is.
        String deviceID = getIntent().getStringExtra("extra_device_id");

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, DeviceOverviewFragment.newInstance(deviceID))
                .commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getToolbar().getId() == R.id.toolBar_bottom) {
            //Use the account menu when the bottom toolbar is shown
            getMenuInflater().inflate(R.menu.cps_account_menu, menu);
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_close closes this screen; other items go to the default handling.
        if (item.getItemId() == R.id.menu_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
