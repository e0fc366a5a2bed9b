package com.telravio.directcontrol.activity.fragment;

import android.app.ListFragment;
import android.os.Bundle;

import app.cert.CertRowAdapter;
import app.cert.DerivedCredentialManager;

import com.telravio.mdm.samsung.R;

/**
 * Settings screen of the derived credentials on this device: one row per active certificate.
 */
public class DerivedCredentialInfoFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.no_mideria_derived_creds_configured));
        setListAdapter(new CertRowAdapter(getActivity(), DerivedCredentialManager.getInstance().queryActiveCerts()));
    }
}
