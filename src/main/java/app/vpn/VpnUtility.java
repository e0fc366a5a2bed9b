package app.vpn;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import app.database.DBAdapter;
import app.knox.aidl.AgentService;
import app.knox.aidl.CertificateInfoSAFE;
import app.log.LogUtil;

import com.telravio.directcontrol.IdentityApplication;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class VpnUtility {

	/**
     * Convert a list to string: "str1,str2...". Return null if input para is null;
     * if input para has only one element the return value will be "str1".
     */
    public static String joinStrings(List<String> list) {
        if(list==null){
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < list.size(); ++i) {
            if (stringBuilder.length() > 0) {
                // If stringBuilder is not empty then append a special character.
                stringBuilder.append(",");
            }
            stringBuilder.append(list.get(i));
        }
        return stringBuilder.toString();
    }

	/**
     * Split a string at any of the separator characters in para. Adjacent separators count as one,
     * so no empty elements are returned. This function will return null if str is null.
     * For example: "aa,bb,,cc" -> ["aa","bb","cc"]
     *              "aa,bb," ->["aa","bb"]
     *              "aa" -> ["aa"]
     *              null   ->null
     */
    public static List<String> splitToStringList(String str, String para) {
        LogUtil.debug("VPNManagerUltility", "convertToStringArray--->Begin,  str=" + str);
        if (str == null){
			return null;
		}
        String[] strings = StringUtils.split(str, para);
        List<String> result = Arrays.asList(strings);
        LogUtil.debug("VPNManagerUltility", "array" + result);
        LogUtil.debug("VPNManagerUltility", "convertToStringArray--->End");
        return result;
    }
	public static long deleteAccount(VpnConfiguration vpnConfiguration){
		LogUtil.debug("VPNManagerUltility", "deleteAccount-Begin");
		DBAdapter dbAdapter = DBAdapter.getInstance();
		long ret = dbAdapter.deleteRows("vpn", "displayName=?", new String[]{vpnConfiguration.displayName});
		LogUtil.debug("VPNManagerUltility", "dbAdapter.delete ret: " + ret
				+ " account name: " +vpnConfiguration.displayName);
		return ret;
	}

	public static long updateAccount(ContentValues cv, String vpnName) {
		DBAdapter dbAdapter = DBAdapter.getInstance();
		return dbAdapter.updateRows("vpn", cv, "displayName=?", new String[] { vpnName });
	}

	static void showToast(final String text) {
        // Pushing one message onto the queue of the UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Here is the code inside the queued message
                Toast.makeText(IdentityApplication.getInstance(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

	/**
     * @return the common name from a certificate that is part of an anyconnect config
     */
    static String getCommonNameFromCertificate(AgentService service) {
        String commonName = null;
        if (service == null) return null;

        CertificateInfoSAFE ci = null;
		try {
			List<CertificateInfoSAFE> cis = service.getClientCertificates("anyconnect");
			if (cis != null && !cis.isEmpty()) {
                // just use the first certificate
                ci = cis.get(0);

                String cert = ((X509Certificate) ci.certificate).getSubjectX500Principal().getName();
                // keep only the CN part of the subject name
                String[] parts = cert.split(",");
                for (String part : parts) {
                    if (part.contains("CN=")) {
                        commonName = part.replace("CN=", "");
                    }
                }
            }
		} catch (RemoteException e) {
			e.printStackTrace();
		}


        return commonName;
    }

	static public List<VpnConfiguration> getVpnConfigurations(String where, String selection,
			String[] selectionArgs) {

			return DBAdapter.getInstance().getVpns(selection, selectionArgs);
	}
}
