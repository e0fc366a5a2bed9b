/*
 * Lists the credentials held by the shared CredentialProvider and lets the user add them through
 * provisioning or delete them from the options menu. The "pref_is_mideria_provisioned" preference
 * picks the screen state: unset or false shows the no-data text, true shows a progress bar and
 * then the credential list. The hasCredentials flag decides which menu item, add or delete, is
 * visible, and it is applied whenever the options menu is invalidated. The provider reports back
 * through its Callback: onProvisionResponse marks provisioning done and onCredentialsLoaded fills
 * the list. onCreateView must set up the views and provider before onResume calls refreshState.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telravio.directcontrol.mideria.Credential;
import com.telravio.directcontrol.mideria.CredentialAdapter;
import com.telravio.directcontrol.mideria.ProvisionHelper;
import com.telravio.directcontrol.mideria.CredentialProvider;
import com.telravio.mdm.samsung.R;
import com.mideria.ProvisionResponseCallback;

import common.android.app.prefs.Prefs;

import java.util.List;

public class MideriaFragment extends PreferenceFragment implements CredentialProvider.Callback{
    /**
     * Set true only when showCredentials gets a non-empty list and false only when the preference
     * says not provisioned; onPrepareOptionsMenu reads it.
     */
    private boolean hasCredentials;

    /**
     * Both items are assigned in onCreateOptionsMenu; onPrepareOptionsMenu uses them without a
     * null check, so the menu must be created first.
     */
    private MenuItem deleteMenuItem;
    private MenuItem addMenuItem;

    private TextView noDataView;
    private ProgressBar progressBar;
    private LinearLayout listLayout;
    private ListView deviceList;

    private CredentialProvider provider;
    private CredentialAdapter adapter;

    /**
     * Trigger provision wizard UI
     */
    private void startProvisioning() {
        // Passes this fragment as the callback, so the result arrives in onProvisionResponse.
        provider.provision(getActivity(), this);
    }

    /**
     * Present confirmation dialog before deleting certs
     */
    private void confirmDelete(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog deleteDialog = builder.create();
        deleteDialog.setTitle(getString(R.string.delete_mideria));
        deleteDialog.setMessage(getString(R.string.delete_mideria_message));
        // Yes deletes through the provider, shows a success toast and re-runs refreshState, which
        // decides the new state from the provisioned preference.
        deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                (dialog, which) -> {
                    provider.deleteCredentials(getActivity());
                    Toast.makeText(getActivity(), getString(R.string.delete_mideria_success), Toast.LENGTH_LONG).show();
                    refreshState();
                }
        );
        deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                (dialog, which) -> dialog.dismiss()
        );
        deleteDialog.show();
    }

    private void showCredentials(List<Credential> credentials){
        // A null or empty list returns early, leaving the progress bar as it was and
        // hasCredentials unchanged.
        if(credentials == null || credentials.size() == 0){
            return;
        }
        progressBar.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        hasCredentials = true;
        // Makes the menu run onPrepareOptionsMenu again, which swaps the add item for the delete
        // item.
        getActivity().invalidateOptionsMenu();
        // A new adapter is built on each call rather than updating the existing one.
        adapter =  new CredentialAdapter(getActivity(), credentials);
        deviceList.setAdapter(adapter);
    }

    /**
     * Ensure the UI state reflects the state of certificates
     */
    private void refreshState(){
        if(!Prefs.getBoolean("pref_is_mideria_provisioned", false)) {
            //The "no data" text view is based on pref_is_mideria_provisioned, not on credentials present.
            progressBar.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            hasCredentials = false;
            getActivity().invalidateOptionsMenu();
        }
        else{
            // The progress bar is shown before the fetch. showCredentials hides it only for a
            // non-empty list; otherwise it stays until onCredentialsLoaded delivers one.
            progressBar.setVisibility(View.VISIBLE);
            List<Credential> credentials = provider.getCredentials();
            showCredentials(credentials);
        }
    }

    @Override
    public void onProvisionResponse(ProvisionResponseCallback.ResponseStatus responseStatus) {
        // Only Success is handled; any other status leaves the screen unchanged. Setting the
        // preference sends the next refreshState down the list path, and the progress bar stays
        // until credentials are shown.
        if(responseStatus == ProvisionResponseCallback.ResponseStatus.Success){
            progressBar.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            Prefs.putBoolean("pref_is_mideria_provisioned", true);
            ProvisionHelper provisionHelper = new ProvisionHelper(getActivity(), this);
            //Make sure the helper is enabled after a successful provision
            if(!provisionHelper.isEnabled()){
                provisionHelper.enable();
            }
        }
    }

    @Override
    public void onCredentialsLoaded(List<Credential> credentials) {
        showCredentials(credentials);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mideria_menu, menu);
        deleteMenuItem = menu.findItem(R.id.menu_mideria_delete);
        addMenuItem = menu.findItem(R.id.menu_mideria_add);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.mideria_fragment, container, false);
        noDataView = view.findViewById(R.id.mideria_no_dc);
        deviceList = view.findViewById(R.id.mideria_dc);
        listLayout = view.findViewById(R.id.mideria_list_layout);
        progressBar = view.findViewById(R.id.mideria_progressBar);
        // The provider is fetched here because onResume, which follows onCreateView, uses it in
        // refreshState.
        provider = CredentialProvider.getInstance();
        noDataView.setText(R.string.no_mideria_derived_creds_configured);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_mideria_add:
                startProvisioning();
                return true;
            case R.id.menu_mideria_delete:
                confirmDelete();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Exactly one of the two items is visible: delete when credentials are shown, add
        // otherwise.
        if(hasCredentials) {
            deleteMenuItem.setVisible(true);
            addMenuItem.setVisible(false);
        }
        else {
            deleteMenuItem.setVisible(false);
            addMenuItem.setVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the preference on every resume, which also covers returning from the
        // provisioning UI.
        refreshState();
    }
}
