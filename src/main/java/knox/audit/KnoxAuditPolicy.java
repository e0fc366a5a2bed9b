/*
 * Device-wide AuditLogApi that forwards each call unchanged to the Knox AuditLog obtained from
 * EnterpriseKnoxManager for the application. Each method returns that call's boolean result
 * directly.
 */
package knox.audit;

import android.os.ParcelFileDescriptor;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.log.AuditLog;

import app.knox5.SamsungAgent;

public class KnoxAuditPolicy implements AuditLogApi {

	private AuditLog auditLogPolicy;

	/**
	 * Package-private, so instances come from this package. The AuditLog is fetched once here, and
	 * every later call goes to that same object.
	 */
	KnoxAuditPolicy()
	{
		EnterpriseKnoxManager manager = EnterpriseKnoxManager.getInstance(SamsungAgent.requireApplication());
		this.auditLogPolicy = manager.getAuditLogPolicy();
	}

	@Override
	public boolean isAuditLogEnabled() {
		return auditLogPolicy.isAuditLogEnabled();
	}

	@Override
	public boolean disableIPTablesLogging() {
		return auditLogPolicy.disableIPTablesLogging();
	}

	@Override
	public boolean isIPTablesLoggingEnabled() {
		return auditLogPolicy.isIPTablesLoggingEnabled();
	}

	@Override
	public boolean dumpLogFile(long beginTime, long endTime, String logFilePath,
			ParcelFileDescriptor pfd) {
		// The time range, path and descriptor are passed through without checks.
		return auditLogPolicy.dumpLogFile(beginTime, endTime, logFilePath, pfd);
	}

	@Override
	public boolean enableAuditLog() {
		return auditLogPolicy.enableAuditLog();
	}

	@Override
	public boolean enableIPTablesLogging() {
		return auditLogPolicy.enableIPTablesLogging();
	}

	@Override
	public boolean disableAuditLog() {
		return auditLogPolicy.disableAuditLog();
	}
}
