/*
 * Holds one VPN profile read from a database row, adding status and certificate fields to the base
 * profile fields. The Cursor constructor copies each column by name, turns integer flags into
 * booleans with IntBoolConverter, splits forward routes into a list, and decrypts the password,
 * pre-shared key and both certificate passwords through CipherController.
 */
package app.vpn3;

import android.annotation.SuppressLint;
import android.database.Cursor;

import app.cipher.CipherController;
import app.log.IntBoolConverter;
import vpnmodel.VpnProfileBase;

import java.util.Arrays;
import java.util.List;

public class VpnProfile extends VpnProfileBase {
    public int status;
    public String userCertPath;
    public String userCertPwd;
    public String caCertPath;
    public String caCertPwd;

    /**
     * Leaves every field at its Java default for callers that fill the profile in themselves.
     */
    public VpnProfile() {
    }

    // Routes may be separated by commas, spaces or line breaks.
    private List<String> splitRoutes(String routes) {
        return routes != null ? Arrays.asList(routes.split(",| |\n")) : null;
    }

    @SuppressLint("Range")
    public VpnProfile(Cursor c) {
        this.host = c.getString(c.getColumnIndex("host"));
        this.name = c.getString(c.getColumnIndex("name"));
        this.type = c.getString(c.getColumnIndex("type"));
        this.authMethod = c.getInt(c.getColumnIndex("auth_method"));
        this.backupServerEnabled = IntBoolConverter.toBoolean(c.getInt(c.getColumnIndex("backup_server_enabled")));
        this.backupVpnServer = c.getString(c.getColumnIndex("backup_vpn_server"));
        this.deadPeerDetect = IntBoolConverter.toBoolean(c.getInt(c.getColumnIndex("dead_peer_detect")));
        this.forwardRoutes = this.splitRoutes(c.getString(c.getColumnIndex("forward_routes")));
        this.groupName = c.getString(c.getColumnIndex("group_name"));
        this.ikeVersion = c.getInt(c.getColumnIndex("ike_version"));
        this.ipsecIdType = c.getInt(c.getColumnIndex("ipsec_id_type"));
        this.defaultTrouteEnabled = IntBoolConverter.toBoolean(c.getInt(c.getColumnIndex("is_default_troute_enabled")));
        this.userAuthEnabled = IntBoolConverter.toBoolean(c.getInt(c.getColumnIndex("is_user_auth_enabled")));
        this.mobikeEnabled = IntBoolConverter.toBoolean(c.getInt(c.getColumnIndex("mobike_enabled")));
        this.p1dhGroup = c.getInt(c.getColumnIndex("p1dh_group"));
        this.p1mode = c.getInt(c.getColumnIndex("p1mode"));
        // The column holds ciphertext, and the profile keeps the decrypted value in memory from
        // here on.
        this.password = CipherController.getInstance().decrypt(c.getString(c.getColumnIndex("password")));
        this.pfs = IntBoolConverter.toBoolean(c.getInt(c.getColumnIndex("pfs")));
        this.psk = CipherController.getInstance().decrypt(c.getString(c.getColumnIndex("psk")));
        this.splitTunnelType = c.getInt(c.getColumnIndex("split_tunnel_type"));
        this.suiteBType = c.getInt(c.getColumnIndex("suite_b_type"));
        this.userName = c.getString(c.getColumnIndex("user_name"));
        this.status = c.getInt(c.getColumnIndex("status"));
        this.userCertPath = c.getString(c.getColumnIndex("user_cert_path"));
        this.userCertPwd = CipherController.getInstance().decrypt(c.getString(c.getColumnIndex("user_cert_pwd")));
        this.caCertPath = c.getString(c.getColumnIndex("ca_cert_path"));
        this.caCertPwd = CipherController.getInstance().decrypt(c.getString(c.getColumnIndex("ca_cert_pwd")));
    }
}
