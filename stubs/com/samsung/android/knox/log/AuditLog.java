/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.log.AuditLog): a plain device model for builds and tests, not the maker's code.
   The device's audit log keeps its own events (audit and IPTables logging switched on or off) with their times; a dump
   writes the events in the asked window to the file and answers with the DUMP_LOG_RESULT broadcast (AUDIT_RESULT 0). */
package com.samsung.android.knox.log;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AuditLog {
    private static final String MODULE = "AuditLog";

    private final List<String[]> events = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private boolean auditLogEnabled, ipTablesLogging;

    private void record(String message) {
        times.add(System.currentTimeMillis());
        events.add(new String[]{MODULE, message});
    }

    public synchronized boolean enableAuditLog() { auditLogEnabled = true; record("audit log enabled"); return true; }
    public synchronized boolean disableAuditLog() { record("audit log disabled"); auditLogEnabled = false; return true; }
    public synchronized boolean isAuditLogEnabled() { return auditLogEnabled; }
    public synchronized boolean enableIPTablesLogging() { if (!auditLogEnabled) return false; ipTablesLogging = true; record("iptables logging enabled"); return true; }
    public synchronized boolean disableIPTablesLogging() { ipTablesLogging = false; record("iptables logging disabled"); return true; }
    public synchronized boolean isIPTablesLoggingEnabled() { return ipTablesLogging; }

    /** A start or duration below 0 means no bound; a null module means every module. */
    public boolean dumpLogFile(long start, long duration, String module, ParcelFileDescriptor file) {
        if (file == null) return false;
        StringBuilder out = new StringBuilder();
        synchronized (this) {
            if (!auditLogEnabled) return false;
            for (int i = 0; i < events.size(); i++) {
                long t = times.get(i);
                boolean inWindow = (start < 0 || t >= start) && (start < 0 || duration < 0 || t <= start + duration);
                if (inWindow && (module == null || module.equals(events.get(i)[0]))) {
                    out.append(t).append(' ').append(events.get(i)[0]).append(' ').append(events.get(i)[1]).append('\n');
                }
            }
        }
        int result = 0;
        try (FileOutputStream stream = new FileOutputStream(file.getFileDescriptor())) {
            stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            result = -1;
        }
        Context context = EnterpriseDeviceManager.getContext();
        if (context != null) {
            Intent intent = new Intent("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT");
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.samsung.android.knox.intent.extra.AUDIT_RESULT", result);
            context.sendBroadcast(intent);
        }
        return result == 0;
    }
}
