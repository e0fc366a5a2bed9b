package com.telravio.directcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.mdm.samsung.R;

import java.util.ArrayList;
import java.util.List;

import activity.behavior.AppLockBaseActivity;
import alrovan.fragment.AlroVanListFragment;
import app.adapter.DrawerAdapter;
import app.adapter.DrawerItem;
import app.authentication.AuthenticationFragment;
import app.authentication.DevicesFragment;
import app.authentication.MobileAppListFragment;
import app.authentication.NotificationFragment;
import app.authentication.SetupFragment;
import app.authentication.WebAppFragment;
import app.databinding.MainActivityBinding;
import app.device.AuthenticatorViewManager;
import app.device.UserInfoViewManager;
import app.log.LogUtil;
import app.qrlogin.ScanLoginQrFragment;
import app.util.AppLockUtils;
import app.util.FragmentCode;

/**
 * Main screen of an enrolled device: a drawer of the agent's sections (web apps, passwords, apps,
 * devices, authenticator, setup, QR code login, notifications), each shown in the content frame
 * under its FragmentCode. Notification and shortcut intents choose the section to open.
 */
public class MainDrawerActivity extends AppLockBaseActivity {

    private static final String TAG = "MainDrawerActivity";
    private static final String ACTION_OPEN_NOTIFICATION = "com.telravio.directcontrol.action.OPEN_NOTIFICATION";
    private static final String ACTION_SUBMIT_OTP = "com.telravio.directcontrol.action.SUBMIT_OTP";
    private static final String ACTION_WEBAPP_SHORTCUT_LAUNCH = "com.telravio.directcontrol.action.ACTION_WEBAPP_SHORTCUT_LAUNCH";
    private static final String NOTIFICATIONS_TAG = "notifications";

    private MainActivityBinding binding;
    private DrawerAdapter drawerAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private AuthenticatorViewManager authenticatorViewManager;
    private UserInfoViewManager userInfoViewManager;
    private long selectedId = -1;

    public MainDrawerActivity() {
        addBehaviorId(1);
        addBehaviorId(2);
        addBehaviorId(3);
        addBehaviorId(4);
        addBehaviorId(5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.main_drawer_activity);
        setSupportActionBar(binding.userInfoLayout.toolbar);
        drawerToggle = new ActionBarDrawerToggle(this, binding.drawerLayout, binding.userInfoLayout.toolbar,
                R.string.drawer_open_b, R.string.drawer_close_b);
        binding.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        drawerAdapter = new DrawerAdapter(this, buildDrawerItems());
        binding.drawerContent.leftDrawerList.setAdapter(drawerAdapter);
        binding.drawerContent.leftDrawerList.setOnItemClickListener(this::onDrawerItemClick);
        binding.drawerContent.containerSettings.setOnClickListener(this::onSettingsClick);
        binding.drawerContent.containerLock.setOnClickListener(this::onLockClick);
        binding.userInfoLayout.badgeIcon.setOnClickListener(v -> selectMenu(FragmentCode.PushNotifications.getCode()));

        userInfoViewManager = new UserInfoViewManager(this, binding.drawerContent.getRoot());
        authenticatorViewManager = new AuthenticatorViewManager();
        authenticatorViewManager.init(this);

        if (!handleIntent(getIntent())) {
            navigateHome();
        }
    }

    private List<DrawerItem> buildDrawerItems() {
        List<DrawerItem> items = new ArrayList<>();
        items.add(item(FragmentCode.WebApps, R.string.drawer_web_apps_b, R.drawable.default_web_app_icon, 0));
        items.add(item(FragmentCode.AlroVanListFragment, R.string.drawer_vault_b, R.drawable.ic_securepasswords, 1));
        items.add(item(FragmentCode.MobileAppFragment, R.string.drawer_mobile_apps_b, R.drawable.logocolored, 2));
        items.add(item(FragmentCode.DeviceListFragment, R.string.drawer_devices_b, R.drawable.ic_device_default, 3));
        if (AuthenticatorViewManager.isMobileAuthEnabled(this)) {
            items.add(item(FragmentCode.AuthenticationFragment, R.string.drawer_authenticator_b, R.drawable.ic_mobile_authenticator, 4));
        }
        items.add(item(FragmentCode.SetupFragment, R.string.drawer_setup_b, R.drawable.icn_about, 5));
        items.add(item(FragmentCode.QRCodeAuthenticator, R.string.drawer_qr_login_b, R.drawable.ic_tick, 6));
        items.add(item(FragmentCode.PushNotifications, R.string.drawer_notifications_b, R.drawable.ic_unread, 7));
        return items;
    }

    private DrawerItem item(FragmentCode code, int title, int icon, int sortIndex) {
        return new DrawerItem(code.getCode(), getString(title), icon, null, 0, sortIndex);
    }

    private void onDrawerItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectMenu(id);
        binding.drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void onSettingsClick(View view) {
        binding.drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(this, IdentitySettings.class));
    }

    private void onLockClick(View view) {
        binding.drawerLayout.closeDrawer(GravityCompat.START);
        AppLockUtils.setUserLockedAndRefresh(true);
    }

    /**
     * Shows the section with this drawer id (a FragmentCode code) and marks it in the drawer.
     */
    public void selectMenu(long itemId) {
        if (itemId == FragmentCode.PushNotifications.getCode()) {
            showNotifications(null);
            return;
        }
        Fragment fragment = createFragment((int) itemId);
        if (fragment == null) {
            LogUtil.warn(TAG, "No section for drawer id " + itemId);
            return;
        }
        selectedId = itemId;
        int position = drawerAdapter.indexOfId(itemId);
        if (position >= 0) {
            binding.drawerContent.leftDrawerList.setItemChecked(position, true);
            DrawerItem item = drawerAdapter.findById(itemId);
            binding.userInfoLayout.toolbar.setTitle(item.title);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, String.valueOf(itemId))
                .commitAllowingStateLoss();
    }

    private Fragment createFragment(int code) {
        if (code == FragmentCode.WebApps.getCode()) {
            return new WebAppFragment();
        } else if (code == FragmentCode.AlroVanListFragment.getCode()) {
            return new AlroVanListFragment();
        } else if (code == FragmentCode.MobileAppFragment.getCode()) {
            return new MobileAppListFragment();
        } else if (code == FragmentCode.DeviceListFragment.getCode()) {
            return new DevicesFragment();
        } else if (code == FragmentCode.AuthenticationFragment.getCode()) {
            return new AuthenticationFragment();
        } else if (code == FragmentCode.SetupFragment.getCode()) {
            return new SetupFragment();
        } else if (code == FragmentCode.QRCodeAuthenticator.getCode()) {
            return new ScanLoginQrFragment();
        }
        return null;
    }

    /**
     * The web apps section is the home of the main screen.
     */
    public void navigateHome() {
        selectMenu(FragmentCode.WebApps.getCode());
    }

    public void openDrawer() {
        binding.drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * A cancelled or failed biometric prompt leaves the section that asked for it.
     */
    public void onBiometricError(long itemId) {
        selectMenu(itemId);
    }

    private void showNotifications(Bundle args) {
        NotificationFragment fragment = new NotificationFragment();
        if (args != null) {
            fragment.setArguments(new Bundle(args));
        }
        fragment.show(getSupportFragmentManager(), NOTIFICATIONS_TAG);
    }

    /**
     * Opens what a notification or shortcut intent asks for; false when it asks for nothing.
     */
    private boolean handleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_OPEN_NOTIFICATION.equals(action)) {
            if (selectedId < 0) {
                navigateHome();
            }
            showNotifications(intent.getExtras());
            return true;
        } else if (ACTION_SUBMIT_OTP.equals(action)) {
            if (selectedId < 0) {
                navigateHome();
            }
            authenticatorViewManager.submitOtpCode();
            return true;
        } else if (ACTION_WEBAPP_SHORTCUT_LAUNCH.equals(action)) {
            // a web app's home-screen shortcut (ShortcutIntents, through Identity) opens that app, once the list has its view
            navigateHome();
            getSupportFragmentManager().executePendingTransactions();
            WebAppFragment webApps = (WebAppFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(FragmentCode.WebApps.getCode()));
            webApps.getViewLifecycleOwnerLiveData().observe(this, new Observer<LifecycleOwner>() {
                @Override
                public void onChanged(LifecycleOwner view) {
                    if (view != null) {
                        webApps.getViewLifecycleOwnerLiveData().removeObserver(this);
                        webApps.launchFromShortcut(intent.getStringExtra("EXTRA_APPLICATION_ID"), intent.getStringExtra("EXTRA_APPLICATION_NAME"));
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        userInfoViewManager.register();
        userInfoViewManager.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        authenticatorViewManager.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        userInfoViewManager.unregister();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        authenticatorViewManager.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
