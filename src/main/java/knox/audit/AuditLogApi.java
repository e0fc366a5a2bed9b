/*
 * One set of audit-log and IP-tables logging switches, so the device-wide and container-scoped
 * Knox AuditLog backends are interchangeable.
 */
package knox.audit;

import android.os.ParcelFileDescriptor;

public interface AuditLogApi {
	
	boolean isAuditLogEnabled();
	boolean disableIPTablesLogging();
	boolean isIPTablesLoggingEnabled();
	boolean dumpLogFile(long beginTime, long endTime, String logFilePath, ParcelFileDescriptor pfd);
	boolean enableAuditLog();
	boolean enableIPTablesLogging();
	boolean disableAuditLog();

}
