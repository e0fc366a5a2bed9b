package com.telravio.directcontrol.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.CrossProfileApps;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.View;
import android.widget.Button;

import activity.behavior.AdminLockBehaviorActivity;

import com.telravio.directcontrol.Identity;
import com.telravio.directcontrol.IdentitySettings;
import com.telravio.mdm.samsung.R;

import java.util.List;

import app.log.LogUtil;

import app.security.AfwUtils;

import app.util.AppLockUtils;

public class BlockEnrollmentActivity extends AdminLockBehaviorActivity  {

    private static final String TAG = BlockEnrollmentActivity.class.getSimpleName();
    private CrossProfileApps crossProfileApps;
    private Button closeButton;
    private UserHandle workProfileUser;
    private List<UserHandle> targetProfiles;
    private Intent pendingIntent;

    public BlockEnrollmentActivity() {
        removeBehaviorId(6);
        removeBehaviorId(7);
    }

    /**
     * Launch work profile activity
     */
    private void  onOpenWorkProfile(View v) {
        crossProfileApps.startMainActivity(new ComponentName(BlockEnrollmentActivity.this, Identity.class), workProfileUser);
    }

    /**
     * Open settings activity
     */
    private void onSettingsClick(View v) {
        startActivity(new Intent(this, IdentitySettings.class));
    }

    /**
     * Launch login page
     */
    private void launchLoginPage() {
        Intent loginPage = new Intent(BlockEnrollmentActivity.this, LoginMfaActivity.class);
        // CLEAR_TOP plus finish() leaves the login page in place of this screen.
        loginPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginPage);
        finish();
    }

    /**
     * Setup UI for workprofile launch
     */
    private void setupWorkProfileButton() {
        crossProfileApps = getSystemService(CrossProfileApps.class);
        closeButton.setText(R.string.action_open);
        // Target profiles are read here and read again by refreshUI on each resume.
        targetProfiles = crossProfileApps.getTargetUserProfiles();
        closeButton.setOnClickListener(v -> {
            onOpenWorkProfile(v);
        });
    }

    /**
     * Launch the work profile if requested, or the login page when no profile exists
     */
    private void refreshUI() {
        targetProfiles = crossProfileApps.getTargetUserProfiles();
        // An empty list falls back to the login page, even when onResume found a configured work
        // profile.
        if (targetProfiles.isEmpty()) {
            LogUtil.info(TAG,"No work profile found in refreshUI method, launch Login page ");
            launchLoginPage();
            return;
        }

        // The first target profile is used as the work profile.
        workProfileUser = targetProfiles.get(0);
        if(pendingIntent != null && pendingIntent.getBooleanExtra("launchWorkProfileDirectlyinQ", false)) {
            crossProfileApps.startMainActivity(new ComponentName(BlockEnrollmentActivity.this, Identity.class), workProfileUser);
            //reset the pending intent so that the work profile is launched directly only once
            pendingIntent = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afw_block_enrollment);
        if (AppLockUtils.getNavBarInteractionMode(getBaseContext()) > 0) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.color_light_background));
        }
        closeButton =  findViewById(R.id.closebutton);
        pendingIntent = getIntent();
        // setupWorkProfileButton replaces this text with Open and sets its click handler to open
        // the work profile.
        closeButton.setText(R.string.close);
        findViewById(R.id.settings_button).setOnClickListener(v -> { onSettingsClick(v);});
        setupWorkProfileButton();
        }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a work profile removed while this screen was hidden leads to
        // the login page.
        if(!AfwUtils.isWorkProfileConfigured(this)){
            LogUtil.info(TAG,"No work profile found, launch Login page");
            launchLoginPage();
        }
        else {
            refreshUI();
        }
    }
}
