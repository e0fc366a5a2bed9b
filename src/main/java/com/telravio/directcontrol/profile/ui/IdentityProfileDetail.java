/*
 * Hosts a ProfileDetailFragment in profile_detail_activity, passing on the launching intent's
 * "content type" extra (0 when absent) and its "profile_type" extra as the fragment's arguments.
 * The constructor registers behavior ids 1, 3 and 5 with AppLockBaseActivity.
 */
package com.telravio.directcontrol.profile.ui;

import android.os.Bundle;

import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;

import asynctask.ProfileDetailFragment;

public class IdentityProfileDetail extends AppLockBaseActivity {
    ProfileDetailFragment fragment;

    public IdentityProfileDetail() {
        addBehaviorId(1);

        addBehaviorId(3);

        addBehaviorId(5);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_detail_activity);
        initToolbar();
        // getSupportActionBar is not checked for null here, so this layout and initToolbar must
        // supply an action bar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.fragment = new ProfileDetailFragment();
        Bundle args = new Bundle();
        args.putInt("content type", getIntent().getIntExtra("content type", 0));
        args.putString("profile_type", getIntent().getStringExtra("profile_type"));
        this.fragment.setArguments(args);
        // Each call to onCreate places a new fragment in fragment_container, replacing whatever
        // fragment was there before.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, this.fragment).commit();
    }
}
