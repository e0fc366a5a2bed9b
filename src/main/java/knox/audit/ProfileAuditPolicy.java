/*
 * Container-scoped AuditLogApi that forwards each call unchanged to the AuditLog from a container
 * controller's enterprise manager. Calls therefore act on that container rather than on the whole
 * device.
 */
package knox.audit;

import android.os.ParcelFileDescriptor;

import app.knox.KnoxContainerController;

import com.samsung.android.knox.log.AuditLog;

public class ProfileAuditPolicy implements AuditLogApi {

	private AuditLog auditLogPolicy;

	/**
	 * The AuditLog is taken once from the controller's enterprise manager, and every later call
	 * goes to that same object.
	 */
	ProfileAuditPolicy(KnoxContainerController containerController)
	{
		this.auditLogPolicy = containerController.getEnterpriseManager().getAuditLogPolicy();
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
