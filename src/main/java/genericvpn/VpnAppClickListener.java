package genericvpn;

import android.content.Context;
import android.preference.Preference;

import app.appmanager.AppsManager;

/**
 * Opens the VPN client app that owns a profile, so the user can fix a profile that failed to
 * apply there.
 */
public class VpnAppClickListener implements Preference.OnPreferenceClickListener {
    private final Context context;
    private final String vpnPackage;

    public VpnAppClickListener(Context context, String vpnPackage) {
        this.context = context;
        this.vpnPackage = vpnPackage;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A client that is not installed gets the app-open failure dialog.
        AppsManager.launchApp(context, vpnPackage);
        return true;
    }
}
