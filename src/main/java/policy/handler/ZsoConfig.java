/*
 * Certificate record extended with a host, port and authority name, plus three per-handler install
 * statuses. It is built either from a property-list dictionary or from a database row, and
 * getDescription writes the same columns back for storage. PolicyFactory's handler types select
 * the status field that getStatus, setStatus and isAllowed use, and isCompliant combines all
 * three.
 */
package policy.handler;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import app.cert.CertificateRecord;
import app.database.DbUtils;
import app.log.LogUtil;

public class ZsoConfig extends CertificateRecord {
	private static final String TAG2 = "k";

    public final String zsoHostName;
    public final int zsoPort;
    public final String zsoAuthorityName;
    
	private int safeStatus;
	private int containerStatus;
	private int afwStatus;

    public ZsoConfig(NSDictionary wrapper) {
        super(wrapper);

        zsoHostName = PListUtils.getString(wrapper, "ZsoHostName", StringUtils.EMPTY);
        // A missing port becomes -1, which matchesCertUrl then requires literally as ":-1".
        zsoPort = PListUtils.getInt(wrapper, "ZsoPort", -1);
        zsoAuthorityName = PListUtils.getString(wrapper, "ZsoAuthorityName", StringUtils.EMPTY);

        // New records start with the SAFE status at 0, which neither isCompliant nor isAllowed
        // accepts, and the other two statuses at 4, which isCompliant accepts.
        safeStatus = 0;
        containerStatus = 4;
        afwStatus = 4;
    }

    @Override
    public ContentValues getDescription() {
        ContentValues cv = super.getDescription();

        cv.put("zso_host", zsoHostName);
        cv.put("zso_port", zsoPort);
        cv.put("zso_authority_name", zsoAuthorityName);

        cv.put("safe_status", safeStatus);
        cv.put("container_status", containerStatus);
        cv.put("afw_status", afwStatus);

        return cv;
    }

	public int getStatus(int type) {

		// types 1 and 4 share the SAFE status, types 2 and 5 share the container status
		switch (type) {
		case 1:
		case 4:
			return this.safeStatus;

		case 2:
			return this.containerStatus;

		case 3:
			return this.afwStatus;

		case 5:
			return this.containerStatus;
			
		default:
			// Unknown types report 3, which isAllowed rejects.
			return 3;
		}
	}

	public boolean isCompliant() {
		
		// Each field must be 1, 4 or 21, except the work-profile status, which may not be 21.
		// Example: statuses 21, 4, 1 are compliant, while 1, 1, 21 are not.
		return (1 == safeStatus
				|| 4 == safeStatus
                || 21 == safeStatus)
				&& (1 == containerStatus
                    || 4 == containerStatus
                    || 21 == containerStatus)
				&& (1 == afwStatus 
						|| 4 == afwStatus);
	}

	public boolean isAllowed(int type) {
		int status = getStatus(type);

		// Status 1 allows only types 1 to 3 and status 21 only types 3 to 5, because types 1 and
		// 4, and types 2 and 5, share a field. Example: a safeStatus of 21 allows type 4 but not
		// type 1, and any other status allows nothing.
		switch (status) {
        case 1:
        	if (type == 4 ||
                type == 5) {
        		return false;
        	} else {
        		return true;
        	}

        case 21:
        	if (type == 1 ||
                    type == 2) {
            	return false;
        	} else {
        		return true;
        	}

		default:
			return false;
		}
	}

	public boolean matchesCertUrl(Uri url) {
		if (url == null) {
			return false;
		}

		try {
			// The whole URL is decoded first, so escapes such as %3A match literally; a malformed
			// escape throws IllegalArgumentException, which is caught below.
			String urlPath = URLDecoder.decode(url.toString(), "UTF-8");
			LogUtil.debug(TAG2, "isZsoCertMatch url: " + urlPath);

			Pattern p = Pattern.compile("([A-Za-z][A-Za-z0-9+.\\-]*://)?((?:[^/?#@:]*\\.)?"
					+ Pattern.quote(zsoHostName) + ")(:" + zsoPort + "$)");
			Matcher m = p.matcher(urlPath);

			return m.matches();
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			LogUtil.errorWithCause(TAG2, "isZsoCertMatch", e);
			return false;
		}
	}

	public void setStatus(int type, int status) {
		// Unknown types are ignored and leave every status unchanged.
		switch (type){
			case 1:
			case 4:
				safeStatus = status;
				break;

			case 2:
				containerStatus = status;
				break;

			case 5:
				containerStatus = status;
				break;

			case 3:
				afwStatus = status;
				break;
		}
	}

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder(super.toString());
		strBuilder.append(" ,zsoHostName: ").append(zsoHostName)
				.append(", zsoPort: ").append(zsoPort)
                .append(", zsoAuthorityName: ").append(zsoAuthorityName)
				.append(", stateSAFE: ").append(safeStatus)
				.append(", stateContainer: ").append(containerStatus)
				.append(", stateAFW: ").append(afwStatus);

		return strBuilder.toString();
	}

    public ZsoConfig(Cursor cursor) {
        this(cursor, false);
    }

    /**
     * With removeStatusInfo set, the three statuses keep the int default 0 rather than the 4 that
     * the dictionary constructor gives two of them.
     */
    public ZsoConfig(Cursor cursor, boolean removeStatusInfo) {
        super(cursor);
        zsoHostName = cursor.getString(DbUtils.getColumnIndex(cursor, "zso_host"));
        zsoPort = cursor.getInt(DbUtils.getColumnIndex(cursor, "zso_port"));
        zsoAuthorityName = cursor.getString(DbUtils.getColumnIndex(cursor, "zso_authority_name"));
        if (!removeStatusInfo) {
            safeStatus = cursor.getInt(DbUtils.getColumnIndex(cursor, "safe_status"));
            containerStatus = cursor.getInt(DbUtils.getColumnIndex(cursor, "container_status"));
            afwStatus = cursor.getInt(DbUtils.getColumnIndex(cursor, "afw_status"));
        }
    }

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (o instanceof ZsoConfig) {
			ZsoConfig z = (ZsoConfig)o;

			// Identity covers only host, port and authority name; statuses and inherited record
			// fields are ignored.
			return StringUtils.equals(zsoHostName, z.zsoHostName) && zsoPort == z.zsoPort
					&& StringUtils.equals(zsoAuthorityName, z.zsoAuthorityName);
		}

		return false;
	}
}
