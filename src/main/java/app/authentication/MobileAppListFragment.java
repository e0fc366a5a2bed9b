/*
 * Shows the cached mobile app catalog as a grid, filtered by a stored filter key, and routes taps
 * to an install flow, the Play Store or a details screen. Three local broadcast receivers,
 * registered in onResume and unregistered in onPause, reload the list, refresh rows and show
 * install outcomes as toasts or dialogs. The progressDialog field is shared state:
 * handleAppInstall opens it for installTarget 1, and the download-state receiver closes it.
 * Pull-to-refresh starts the update service, and the list reloads when ACTION_APP_UPDATED arrives.
 */
package app.authentication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.AppListAdapter;
import app.adapter.BaseListAdapter;
import app.appmanager.AppCatalog;
import app.appmanager.AppInstallManager;
import app.appmanager.AppsManager;
import app.appmanager.MobileApp;
import app.broadcast.LocalBroadcaster;
import appcache.AppCacheUtil;
import app.policy7.KlmsActivator;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.policy4.TaskQueue;
import app.util.AppLockUtils;

import com.telravio.directcontrol.activity.AppDetailsActivity;
import com.telravio.directcontrol.activity.view.IdentityRecyclerView;
import com.telravio.directcontrol.activity.view.WebImageManager;
import com.telravio.directcontrol.appstore.AppsUpdateService;
import com.telravio.mdm.samsung.R;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * onCreateView must run before onResume, because onResume loads the list into adapter, which only
 * onCreateView creates.
 */
public class MobileAppListFragment extends BaseAppListFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "o1";
    private IdentityRecyclerView recyclerView;
    private AppListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Clears both the swipe spinner and the loading view on every broadcast, even one with no
     * action, before dispatching on the action.
     */
    private BroadcastReceiver appUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Later steps use getActivity() and fragment resources, so broadcasts are dropped
            // while the fragment has no host.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (recyclerView != null) {
                recyclerView.stopLoading();
            }

            // A null or empty action stops here, after the indicators are cleared, so nothing is
            // reloaded or refreshed.
            if (StringUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "com.telravio.directcontrol.action.ACTION_APP_UPDATED":
                    reloadIfNeeded(intent);
                    break;
                case "com.telravio.directcontrol.action.ACTION_UPDATE_PROGRESS":
                    notifyAdapterChanged();
                    break;
            }
        }
    };

    private void reloadIfNeeded(Intent intent) {
        // Reload when there are no extras, otherwise only when extra_result is set
        boolean reload;
        Bundle b = intent.getExtras();
        if (b != null) {
            // getBoolean returns false when the key is absent, so extras without extra_result mean
            // no reload.
            reload = b.getBoolean("extra_result");
        } else {
            reload = true;
        }

        if (reload) {
            loadLatestMobileApps();
        }
    }

    /**
     * Re-reads the catalog and the PREF_APP_FILTER_KEY preference on ACTION_FILTER_APP, so a
     * changed filter is applied to the grid.
     */
    private BroadcastReceiver filterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || !isAdded()) {
                return;
            }
            String action = intent.getAction();
            if ("ACTION_FILTER_APP".equals(action)) {
                loadLatestMobileApps();
            }
        }
    };

    /**
     * Set back to null after each dismiss, so the next showProgressDialog builds a new dialog with
     * its own message.
     */
    private ProgressDialog progressDialog;
    private BroadcastReceiver downloadStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            String action = intent.getAction();
            if ("com.telravio.directcontrol.action.APP_ALREADY_DOWNLOADING_ON_BACKGROUND".equalsIgnoreCase(action)) {
               onAlreadyDownloading();
            } else if ("com.telravio.directcontrol.action.APP_INSTALLED".equalsIgnoreCase(action)) {
               onAppInstalled();
            } else if ("com.telravio.directcontrol.action.APP_DOWNLOADING".equalsIgnoreCase(action)) {
               // APP_DOWNLOADING only closes the progress dialog opened by handleAppInstall; no
               // toast or alert is shown.
               dismissProgressDialog();
            } else if ("com.telravio.directcontrol.action.CONTAINER_NOT_EXIST".equalsIgnoreCase(action)) {
               onContainerNotExist();
            } else if ("com.telravio.directcontrol.action.GENERIC_FAIL".equalsIgnoreCase(action)) {
               onGenericFailure();
            } else if ("com.telravio.directcontrol.action.GET_DOWNLOAD_APP_URL_FAIL".equalsIgnoreCase(action)) {
               onDownloadUrlFailed();
            } else if ("com.telravio.directcontrol.action.APP_MALICIOUS".equals(action)) {
               onMaliciousApp();
            }
        }

        private void onMaliciousApp() {
            LogUtil.debug(TAG, "onReceiveBroadcastForMaliciousApp");
            Toast.makeText(getActivity(), R.string.notification_block_installation, Toast.LENGTH_LONG).show();
            // Refreshes all rows so the grid shows the app's current state after the block.
            notifyAdapterDataChanged();
        }

        private void onDownloadUrlFailed() {
            LogUtil.debug(TAG, "checkDownloadAppUrlFail");
            dismissProgressDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.appdetails_alert_download_title)
                .setMessage(R.string.appdetails_alert_download_msg)
                .setPositiveButton(android.R.string.ok, null).create().show();
        }

        private void onGenericFailure() {
            LogUtil.debug(TAG, "checkGenericFail");
            dismissProgressDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.appdetails_dialog_install_knoxapp_failed)
                .setPositiveButton(android.R.string.ok, null).create().show();
        }

        private void onContainerNotExist() {
            LogUtil.debug(TAG, "checkContainerNotExist");
            dismissProgressDialog();

            // The yes button starts container creation through KlmsActivator. The cancel button
            // only closes the dialog.
            DialogInterface.OnClickListener yes = (dialog, which) -> createContainer(dialog, which);

            DialogInterface.OnClickListener cancel = (dialog, which) -> dismissDialog(dialog, which);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.appdetails_dialog_container_does_not_exist)
                .setPositiveButton(android.R.string.yes, yes)
                .setNegativeButton(android.R.string.cancel, cancel).create().show();
        }

        private void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        // Both arguments are unused; a standard AlertDialog button closes its dialog on its own
        // after the listener runs.
        private void createContainer(DialogInterface dialog, int which) {
            KlmsActivator ka = new KlmsActivator();
            ka.userCreateContainer(getActivity());
        }

        private void onAppInstalled() {
            LogUtil.debug(TAG, "checkAppInstalled");

            notifyAdapterDataChanged();
            dismissProgressDialog();

            Toast.makeText(getActivity(), getString(R.string.appdetails_toast_knox_app_installed), Toast.LENGTH_SHORT).show();
        }

        private void onAlreadyDownloading() {
            LogUtil.debug(TAG, "checkAppAlreadyDownloadingOnBackground");

            dismissProgressDialog();

            Toast.makeText(getActivity(), R.string.this_application_is_being_downloaded_or_updated_on_the_background, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The try guards dismiss while the window is going away. If dismiss throws, the field keeps
     * the old dialog, because it is nulled only after dismiss returns.
     */
    private void dismissProgressDialog() {
    	try {
	        if (progressDialog != null) {
	        	progressDialog.dismiss();
	        }
	        progressDialog = null;
    	} catch (Exception e) {
    		LogUtil.warn(TAG, e.getMessage());
    	}
    }

    /**
     * An existing dialog is reused as is, so resId is applied only when a new one is built.
     * Because it is not cancelable, only dismissProgressDialog closes it.
     */
    private void showProgressDialog(int resId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(resId));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Called for ACTION_UPDATE_PROGRESS. Unlike notifyAdapterDataChanged, it reads adapter without
     * a null check, so it needs onCreateView to have run.
     */
    private void notifyAdapterChanged() {
        LogUtil.debug(TAG, "checkReceiveDownloadProgress");
        adapter.notifyDataSetChanged();

    }

    /**
     * The adapter's app-selected callback. The general item click set in onCreateView opens
     * details instead.
     */
    private AppListAdapter.OnAppSelectedListener itemClickListener = mobileApp -> onAppClicked(mobileApp);

    private void onAppClicked(MobileApp mobileApp) {

        // In kiosk mode every tap on an app is ignored here.
        if (AppLockUtils.isKioskEnabled()) {
            LogUtil.info(TAG, "MDM in kiosk we cannot perform any app click operation");
            return;
        }
        // Type 1 goes to the install flow and type 0 opens the Play Store page for the package
        // name. Any other type does nothing.
        switch (mobileApp.type) {
        case 1:
            handleAppInstall(mobileApp);
            break;
        case 0:
            AppsManager.openPlayStore(getActivity(), mobileApp.packageName);
            break;
        default:
            break;
        }
    }

    private void handleAppInstall(MobileApp mobileApp) {

        // Runs first so the status test below sees the stored status that applyStoredStatus sets
        // on mobileApp.
        AppsManager.getInstance(getActivity()).applyStoredStatus(mobileApp);

        if (mobileApp.status == 1) {
            // Already installed
            Toast.makeText(getActivity(),
                    getString(R.string.this_application_has_already_been_installed),
                    Toast.LENGTH_LONG).show();
        } else if (TaskQueue.getInstance().containsTask(mobileApp)) {
            // Already queued: show the app's details
            openAppDetails(mobileApp);
        } else {
            // This branch runs only when the app is not installed and not queued; what happens
            // next depends on installTarget.
            TaskQueue taskQueue = TaskQueue.getInstance();
            // The expected APK path is the app's file name inside the external cache directory.
            File file = new File(getActivity().getExternalCacheDir(), AppsManager.apkFileName(mobileApp));

            switch (mobileApp.installTarget) {
                case 0:
                    // A previously downloaded APK is installed directly, with no new download.
                    if (file.exists()) {
                        AppsManager.installApk(getActivity(), file.getAbsolutePath());
                    } else if (taskQueue.containsTask(mobileApp)) {
                        Toast.makeText(getActivity(), getString(R.string.this_application_is_being_downloaded_or_updated_on_the_background), Toast.LENGTH_LONG).show();
                    } else {
                        // The task is queued before the install request, so a later tap finds it
                        // in TaskQueue and opens the details instead.
                        taskQueue.addTask(mobileApp);
                        AppInstallManager.getInstance().queueInstall(getActivity(), mobileApp);
                    }
                    break;
		        case 1:
		            // The dialog stays up until a download-state broadcast, such as downloading,
		            // installed or a failure, calls dismissProgressDialog.
		            showProgressDialog(R.string.appdetails_progress_install);
                    AppInstallManager.getInstance().queueInstallWithFlag(getActivity(), mobileApp, false);
                    break;
            }
        }
    }

    /**
     * Also reached from onItemClicked, which does no kiosk check, so the kiosk branch can run.
     * Otherwise AppDetailsActivity receives the app's rowKey as row_key.
     */
    private void openAppDetails(MobileApp mobileApp) {
        if (AppLockUtils.isKioskEnabled()) {
            AppsManager.launchInKioskMode(getActivity(), mobileApp);
        } else {
            Intent detailsIntent = new Intent(getActivity(), AppDetailsActivity.class);
            detailsIntent.putExtra("row_key", mobileApp.rowKey);
            startActivity(detailsIntent);
        }
    }

    /**
     * Null items and items whose value is not a MobileApp are ignored.
     */
    private void onItemClicked(BaseListAdapter.ListItem item) {
        if (item != null) {
            Object data = item.value;
            if (data instanceof MobileApp) {
                openAppDetails((MobileApp) data);
            }
        }
    }

    /**
     * Replaces the adapter's items with the cached catalog, filtered by the stored key. The key is
     * null when no filter preference is saved.
     */
    private void loadLatestMobileApps() {
        LogUtil.debug(TAG, "checkLoadLatestMobileApps");

        AppCatalog catalog = AppCacheUtil.getMobileAppsFromCache();
        // With no cached catalog, the current items stay in place and only the loading indicator
        // is handled.
        if (catalog == null) {
            LogUtil.debug(TAG, "checkHereWillCallMoreThanOneTime");
            stopLoadingIndicator();
            return;
        }

        String key = PrefUtils.getString("PREF_APP_FILTER_KEY", null);
        List result = catalog.filterApps(key);
        LogUtil.debug(TAG, "result. " + result.size());

        // The raw List from filterApps is handed straight to the adapter.
        adapter.setItems(result);
    }

    public MobileAppListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is shared; its empty and loading texts are overwritten below with mobile-app
        // strings.
        View view = inflater.inflate(R.layout.webapp_fragment, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        TextView emptyText = (TextView) view.findViewById(R.id.webapp_empty_view);
        TextView loadingText = (TextView) view.findViewById(R.id.webapp_loading_text);
        emptyText.setText(R.string.mobileapp_empty);
        loadingText.setText(R.string.mobileapp_loading);


        recyclerView = (IdentityRecyclerView) view.findViewById(R.id.webapp_recycler_view);
        recyclerView.setColumnWidth(R.dimen.MobileAppGridWidth);
        recyclerView.setEmptyView(emptyText);
        recyclerView.setLoadingView(view.findViewById(R.id.webapp_loading_view));

        // Two listeners are set. The constructor's listener handles app selection through
        // onAppClicked, and setItemClickListener sends general item clicks to onItemClicked.
        adapter = new AppListAdapter(getContext(), itemClickListener);
        adapter.setItemClickListener(this::onItemClicked);
        recyclerView.setAdapter(adapter);
        // The scroll listener casts the layout manager to GridLayoutManager, so the grid must use
        // one.
        recyclerView.addOnScrollListener(new PrefetchScrollListener());
        return view;
    }

    /**
     * Unregisters all three receivers that onResume registers. Broadcasts sent while paused are
     * missed, and onResume reloads the list to catch up.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcaster.getInstance(getActivity()).unregisterReceiver(appUpdateReceiver);
        LocalBroadcaster.getInstance(getActivity()).unregisterReceiver(filterReceiver);
        LocalBroadcaster.getInstance(getActivity()).unregisterReceiver(downloadStateReceiver);
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is not cleared here; appUpdateReceiver clears it on its next
        // broadcast.
        AppsUpdateService.startUpdate();
        stopLoadingIndicator();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.telravio.directcontrol.action.ACTION_APP_UPDATED");
        intentFilter.addAction("com.telravio.directcontrol.action.ACTION_UPDATE_PROGRESS");
        // Receives both the update-finished and update-progress actions, each handled in
        // appUpdateReceiver's switch.
        LocalBroadcaster.getInstance(getActivity()).registerReceiver(appUpdateReceiver, new IntentFilter(intentFilter));

        intentFilter = new IntentFilter("ACTION_FILTER_APP");
        LocalBroadcaster.getInstance(getActivity()).registerReceiver(filterReceiver, new IntentFilter(intentFilter));

        registerReceivers();

        // Loads after the receivers are registered, so an update broadcast sent after this point
        // still reloads the list.
        loadLatestMobileApps();
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telravio.directcontrol.action.APP_ALREADY_DOWNLOADING_ON_BACKGROUND");
        intentFilter.addAction("com.telravio.directcontrol.action.APP_INSTALLED");
        intentFilter.addAction("com.telravio.directcontrol.action.APP_DOWNLOADING");
        intentFilter.addAction("com.telravio.directcontrol.action.CONTAINER_NOT_EXIST");
        intentFilter.addAction("com.telravio.directcontrol.action.GENERIC_FAIL");
        intentFilter.addAction("com.telravio.directcontrol.action.GET_DOWNLOAD_APP_URL_FAIL");
        intentFilter.addAction("com.telravio.directcontrol.action.APP_MALICIOUS");
        LocalBroadcaster.getInstance(getActivity()).registerReceiver(downloadStateReceiver, intentFilter);
    }

    private void notifyAdapterDataChanged() {
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    private void stopLoadingIndicator() {
        if(recyclerView!=null) {
            recyclerView.startLoading();
        }
    }

    /**
     * The loop stops at the adapter's item count. For example, start 16, end 34 and 20 items
     * prefetch positions 16 to 19 only.
     */
    @Override
    protected void prefetchIcons(int start, int end) {
        int itemCount = adapter.getItemCount();
        for (int pos = start; pos < end && pos < itemCount; ++pos) {
            BaseListAdapter.ListItem listItem = adapter.getItemAt(pos);
            // Empty slots and values that are not a MobileApp are logged and skipped; the loop
            // goes on to the next position.
            if (listItem != null && listItem.value instanceof MobileApp) {
                WebImageManager.getInstance().prefetch(((MobileApp) listItem.value).icon);
            } else {
                LogUtil.debug(TAG, "data at position: " + pos + " is null");
            }
        }
    }
}
