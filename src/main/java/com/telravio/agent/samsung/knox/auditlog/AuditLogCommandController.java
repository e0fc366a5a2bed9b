/*
 * Runs audit-log dump commands one at a time: handleCommand starts a command when none is in
 * flight and otherwise queues it in pendingCommands. requestAuditLog asks the device audit-log
 * policy to write logs into a file named from the command time under the app's files directory.
 * Completion arrives later as a broadcast that AuditLogReceiver passes to onLogComplete. On result
 * 0 that method announces the file name to this app's own package, and on any other result it
 * deletes the file. In every case the command is deleted, currentCommand is cleared and the next
 * queued command is started, all under the instance monitor.
 */
package com.telravio.agent.samsung.knox.auditlog;

import app.knox.SeLinuxManagerHolder;

import android.content.Intent;
import android.os.ParcelFileDescriptor;

import app.knox3.KnoxCommand;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.knox5.SamsungAgent;

import app.log.LogUtil;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

import knox.audit.AuditLogPolicy;
import knox.audit.AuditLogApi;

/**
 * The class is used to request audit logs and handle the dump results.
 */
public final class AuditLogCommandController
{
    /**
     * Commands that arrived while another was in flight, kept in arrival order; pollPendingCommand
     * takes them from the head one at a time.
     */
    private List<KnoxCommand> pendingCommands = new ArrayList<KnoxCommand>();
    /**
     * The command whose dump is in flight. While non-null, new commands are queued instead of
     * started. It is cleared only when the request fails or when a dump-result broadcast arrives.
     */
    private KnoxCommand currentCommand;

    /**
     * Created lazily by getInstance on the first call.
     */
    private static AuditLogCommandController instance = null;

    private AuditLogCommandController()
    {
    }

    /**
     * The name depends only on the command time, so the request, the failure cleanup and the
     * result broadcast all rebuild the same name. It is formatted in the default time zone to
     * one-second precision, so two commands with times in the same second share one file.
     */
    private String buildFileName(long executedTime)
    {
        Date date = new Date(executedTime);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return "AuditLogs-" + format.format(date);
    }

    /**
     * Returns true only when the policy API exists, logging is enabled and dumpLogFile accepts the
     * request; the dump outcome itself comes later through onLogComplete.
     */
    private boolean requestAuditLog(KnoxCommand command)
    {
        boolean result = false;
        // Only an AuditLogPolicy yields an API; any other value, including null, leaves alPolicy
        // null and takes the "not enabled" branch.
        BasePolicy policy = SeLinuxManagerHolder.getInstance().getAuditPolicy();
        AuditLogApi alPolicy = null;
        if(policy instanceof  AuditLogPolicy){
            AuditLogPolicy knoxPolicy = (AuditLogPolicy)policy;
            alPolicy = knoxPolicy.getAuditLogPolicy();
        }
        if( alPolicy != null && alPolicy.isAuditLogEnabled()) {
            String logDir = getLogDirectory();
            File parentFile = new File(logDir);
            // mkdir creates only the last directory level, and its result is not checked.
            if (!parentFile.exists()) {
                parentFile.mkdir();
            }
            String filePath = getLogDirectory() + buildFileName(command.time);
            File auditFile = new File(filePath);
            // Removes a leftover file from an earlier command with the same timestamp; the open
            // below also truncates.
            if (auditFile.exists()) {
                auditFile.delete();
            }
            String module = null;
            // These defaults (-1, -1, null module) reach dumpLogFile whenever param is absent, has
            // a field count other than 3, or has a number that fails to parse.
            long startTime = -1;
            long duration = -1;
            if (command.param != null) {
                // Expected form is "start|duration|module". For example "1000|60000|X" gives
                // startTime 1000, duration 60000 and module X. split drops trailing empty strings,
                // so "1000|60000|" yields 2 fields and the defaults are kept.
                String[] params = splitFields(command.param);
                if (params.length == 3) {
                    try {
                        long parsedStartTime = Long.valueOf(params[0]);
                        duration = Long.valueOf(params[1]);
                        module = params[2];
                        // startTime is assigned last, so when duration fails to parse, start,
                        // duration and module all stay at their defaults.
                        startTime = parsedStartTime;
                    } catch (NumberFormatException e) {
                        LogUtil.debug("AuditLogCommandController", e.getMessage());
                    }
                }
            }
            ParcelFileDescriptor file = null;
            try {
                file = ParcelFileDescriptor.open(auditFile, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                // The descriptor is closed in finally once this call returns, whether or not it
                // threw.
                result = alPolicy.dumpLogFile(startTime, duration, module, file);
            } catch (FileNotFoundException e) {
                LogUtil.debug("AuditLogCommandController", "FileNotFoundException: " + e);
            } catch (SecurityException e) {
                LogUtil.debug("AuditLogCommandController", "SecurityException: " + e);
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        LogUtil.debug("AuditLogCommandController", "IOException: " + e);
                    }
                }
            }
        } else{
            LogUtil.debug("AuditLogCommandController", "Audit Log is not enabled");
        }
        return result;
    }

    private String[] splitFields(String param)
    {
        // The pipe is escaped because String.split takes a regex, where a bare | means
        // alternation.
        return param.split("\\|");
    }

    public static AuditLogCommandController getInstance()
    {
        if (instance == null)
            instance = new AuditLogCommandController();
        return instance;
    }

    /**
     * Returns null on an empty queue; handleCommand ignores a null command, which ends the chain
     * of follow-up commands.
     */
    private synchronized KnoxCommand pollPendingCommand()
    {
        KnoxCommand result = null;
        if (null != pendingCommands && pendingCommands.size() > 0) {
            LogUtil.debug("AuditLogCommandController","still have command need to handle");
            result = pendingCommands.get(0);
            pendingCommands.remove(0);
        }
        return result;
    }

    private String getLogDirectory() {
        // The trailing slash lets callers append a file name directly.
        return SamsungAgent.requireApplication().getFilesDir().toString() + "/TelravioAuditLog/";
    }

    /**
     * A missing file is only logged; the delete result is logged in both cases.
     */
    private synchronized void deleteLogFile(String fileName) {
        boolean result = false;
        String filePath = getLogDirectory() + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            result = file.delete();
        } else {
            LogUtil.debug("AuditLogCommandController", "File " + filePath + " don't exist");
        }
        LogUtil.debug("AuditLogCommandController", "delete File: " + filePath + " result: " + result);
    }

    public synchronized void handleCommand(KnoxCommand command)
    {
        LogUtil.debug("AuditLogCommandController","getAuditLog-begin");
        boolean result = false;
        if (command != null) {
            // The same command is not added twice here: a command that arrives while one is
            // current goes to the queue and waits for onLogComplete or a failure to pull it.
            if (currentCommand == null) {
                this.currentCommand = command;
                result = requestAuditLog(command);
                LogUtil.debug("AuditLogCommandController" ,"getAuditLog result: " + result);
                if (!result) {
                    // If failed, close the command and retry next one if available.
                    deleteLogFile(buildFileName(currentCommand.time));
                    KnoxProviderUtils.deleteCommand(currentCommand);
                    currentCommand = null;
                    handleCommand(pollPendingCommand());
                }
            } else {
                LogUtil.debug("AuditLogCommandController","add command to pending list");
                this.pendingCommands.add(command);
            }
        }
    }

    /**
     * Package-private; invoked by AuditLogReceiver for every broadcast it receives.
     */
    synchronized void onLogComplete(Intent intent)
    {
        LogUtil.debug("AuditLogCommandController","logComplete");
        if (intent != null) {
            String action = intent.getAction();
            LogUtil.debug("AuditLogCommandController","logComplete " + action);
            // Any other action is ignored and leaves the current command in place.
            if (action != null && "com.samsung.android.knox.intent.action.DUMP_LOG_RESULT".equals(action)) {
                // A result that arrives with no command in flight is dropped.
                if (currentCommand != null) {
                    // -2000 is used when the extra is missing; since it is nonzero, that case is
                    // handled as a failure and the file is deleted.
                    int result = intent.getIntExtra("com.samsung.android.knox.intent.extra.AUDIT_RESULT", -2000);
                    LogUtil.debug("AuditLogCommandController", "error code: " + result);
                    // Got audit log, notify the Agent to handle it.
                    if (result == 0) {
                        Intent broadcast = new Intent("com.telravio.mdm.knox.audit.log.result");
                        broadcast.putExtra("filename", buildFileName(currentCommand.time));
                        // setPackage limits delivery of the file-name broadcast to receivers in
                        // this app's own package.
                        broadcast.setPackage(SamsungAgent.requireApplication().getPackageName());
                        SamsungAgent.requireApplication().sendBroadcast(broadcast);
                    } else {
                        deleteLogFile(buildFileName(currentCommand.time));
                    }
                    // Delete the current command and handle next one.
                    KnoxProviderUtils.deleteCommand(currentCommand);
                    currentCommand = null;
                    handleCommand(pollPendingCommand());
                }
            }
        }
    }
}
