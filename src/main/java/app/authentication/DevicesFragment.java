/*
 * Lists devices in a scrolling view and opens a device's details when one is tapped. A
 * DeviceListController created in onCreateView loads the list and answers through the
 * DeviceListCallback methods, which touch the views only while isActive() reports true. The list
 * is reloaded in three ways: a forced refresh when the view is created, a non-forced refresh on
 * swipe, and a plain load when a local broadcast with the action "ACTION_FILTER_APP" arrives while
 * the fragment is resumed. On tablets the list is a grid whose column count is recomputed after
 * each configuration change.
 */
package app.authentication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.BaseListAdapter;
import app.adapter.DeviceListAdapter;
import app.devices.DeviceListCallback;
import app.devices.DeviceListController;
import app.device.model.DeviceInfo;
import app.log.LogUtil;
import app.util.AppLockUtils;

import com.telravio.directcontrol.activity.DeviceOverviewActivity;
import com.telravio.directcontrol.activity.view.IdentityRecyclerView;
import com.telravio.mdm.samsung.R;

import app.broadcast.LocalBroadcaster;

import java.util.List;

public class DevicesFragment extends ToolbarFragment
        implements DeviceListCallback, SwipeRefreshLayout.OnRefreshListener, BaseListAdapter.ItemClickListener {
    private static final String logTag = "v";

    private DeviceListController presenter;
    private SwipeRefreshLayout swipeRefresh;
    private IdentityRecyclerView recyclerView;
    private DeviceListAdapter adapter;
    private Dialog errorDialog;

    /**
     * This receiver is registered only between onResume and onPause, through toggleFilterReceiver.
     * Any other action is only logged.
     */
    private BroadcastReceiver filterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug(logTag, "received action: " + action);

            if ("ACTION_FILTER_APP".equalsIgnoreCase(action)) {
                // The loading view is shown before the reload, so it covers the list until
                // onDevicesLoaded or onFailure stops it.
                recyclerView.startLoading();
                presenter.load();
            }
        }
    };

    /**
     * Tablets get a grid whose span count comes from AppLockUtils.getOrientationLockValue. Every
     * other device gets a single-column vertical list.
     */
    private RecyclerView.LayoutManager createLayoutManager() {
        if (AppLockUtils.isTablet(getContext())) {
            return new GridLayoutManager(getContext(), AppLockUtils.getOrientationLockValue(getContext()));
        } else {
            return new LinearLayoutManager(getContext());
        }
    }

    /**
     * The adapter is created once and reused when the view is recreated. setHasStableIds is set
     * before initViews attaches the adapter, because RecyclerView throws if stable ids change
     * after observers are registered.
     */
    private void ensureAdapter() {
        if (adapter == null) {
            adapter = new DeviceListAdapter(getContext());
            adapter.setHasStableIds(true);
            adapter.setItemClickListener(this);
        }
    }

    private void initViews(View root) {
        // This must run first, because the recycler view is given the adapter at the end of this
        // method.
        ensureAdapter();

        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        recyclerView = (IdentityRecyclerView) root.findViewById(R.id.recycler_view);
        // IdentityRecyclerView switches between these empty and loading views when startLoading
        // and stopLoading are called.
        recyclerView.setEmptyView(root.findViewById(R.id.empty_view));
        recyclerView.setLoadingView(root.findViewById(R.id.loading_view));
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Passing true registers the receiver for the filter action, and false unregisters it.
     * onResume and onPause call these as a pair, so the receiver is registered at most once at a
     * time.
     */
    private void toggleFilterReceiver(boolean toggle) {
        LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(getActivity());

        if (toggle) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_FILTER_APP");
            broadcaster.registerReceiver(filterReceiver, filter);
        } else {
            broadcaster.unregisterReceiver(filterReceiver);
        }
    }

    /**
     * Any open error dialog is replaced, so only the newest message shows. The dialog cannot be
     * cancelled, so only the OK button closes it.
     */
    private void showErrorDialog(String message) {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_failed_to_update);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> dismissDialog(dialog, which));
        builder.setCancelable(false);

        errorDialog = builder.create();
        errorDialog.show();
    }

    @Override
    public void onDevicesLoaded(List<DeviceInfo> deviceInfoArrayList) {
        if (isActive()) {
            // A null list returns before the refresh indicator and the loading view are reset, so
            // both stay as they were.
            if(deviceInfoArrayList == null) {
                LogUtil.debug(logTag, "onDevicesLoaded, null");
                return;
            }
            LogUtil.debug(logTag, "onDevicesLoaded, size: " + deviceInfoArrayList.size());
            // After the new list is set, the swipe spinner and loading view are stopped and the
            // list is made visible.
            adapter.setDevices(deviceInfoArrayList);
            swipeRefresh.setRefreshing(false);
            recyclerView.stopLoading();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinished() {
        if (isActive()) {
            // When the controller reports that it has finished, the loading view is shown again.
            recyclerView.startLoading();
        }
    }

    @Override
    public void onFailure(String message) {
        if (isActive()) {
            LogUtil.debug(logTag, "showDevicesLoadFailed, errorMessage: " + message);

            // On failure the adapter keeps the items it had. Only the indicators are stopped
            // before the message appears.
            swipeRefresh.setRefreshing(false);
            recyclerView.stopLoading();

            showErrorDialog(message);
        }
    }

    @Override
    public void onItemClick(BaseListAdapter.ListItem listItem) {
        // Only items whose value is a DeviceInfo open the details screen. The id travels under
        // "extra_device_id", the same key name DeviceOverviewFragment uses.
        if (listItem != null && listItem.value instanceof DeviceInfo) {
            Intent intent = new Intent(getContext(), DeviceOverviewActivity.class);
            intent.putExtra("extra_device_id", ((DeviceInfo)listItem.value).getDeviceId());
            startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets get a new layout manager, with the span count recomputed for the new
        // configuration. Phones keep their linear list.
        if (AppLockUtils.isTablet(getContext())) {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), AppLockUtils.getOrientationLockValue(getContext()));
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.devices_fragment, container, false);

        initViews(root);

        // A new controller is made each time the view is created. refresh(true) starts the first
        // load, and onRefresh later calls refresh(false).
        presenter = new DeviceListController(new Handler(), this);
        presenter.refresh(true);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The dialog is closed and the reference dropped, so it is not held after the fragment
        // leaves its activity.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        toggleFilterReceiver(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        toggleFilterReceiver(true);
    }

    @Override
    public void onRefresh() {
        // The indicator is turned on here. onDevicesLoaded and onFailure turn it off again.
        swipeRefresh.setRefreshing(true);
        presenter.refresh(false);
    }
}
