/*
 * Hosts a ProfileDetailFragment and passes it the launching intent's "content type" and
 * "profile_type" extras as fragment arguments.
 */
package com.telravio.directcontrol.profile.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.telravio.directcontrol.app.base.BaseActivity;
import com.telravio.mdm.samsung.R;

public class TelravioProfileDetail extends BaseActivity {
	ProfileDetailFragment fragment;
	
	public TelravioProfileDetail() {
    	addRefreshType(1);
    	addRefreshType(3);
    	addRefreshType(5);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_detail_activity);
        setupToolbar();
        u().C(true);
        u().w(true);

        fragment = new ProfileDetailFragment();
        Bundle bundle = new Bundle();
        // A missing "content type" extra becomes 0, and a missing "profile_type" becomes null in
        // the fragment's arguments.
        bundle.putInt("content type", this.getIntent().getIntExtra("content type", 0));
        bundle.putString("profile_type", this.getIntent().getStringExtra("profile_type"));
        fragment.setArguments(bundle);

        FragmentTransaction tran = getFragmentManager().beginTransaction();
        // replace removes any fragment already in fragment_container before adding this one.
        tran.replace(R.id.fragment_container, fragment).commit();
	}
}
