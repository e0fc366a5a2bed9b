package app.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.LogUploadService;
import com.telravio.mdm.samsung.R;

import app.database.DBAdapter;
import app.database.DbExporter;
import app.log.IoUtils;
import app.log.LogUtil;
import app.policy6.BuildInfo;
import app.policy6.IdentityNotificationManager;
import app.prefs.PrefUtils;
import app.security.PermissionUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceLog utility methods for exporting the log files
 */
public final class DeviceLogUtils {

	private static final String TAG = "DeviceLogUtils";


    /**
     * Deletes the log directory and all files in it.
     */
    public static void clearLogDirectory() {
        // getLogPath is evaluated again on each call, so this clears external or internal storage
        // depending on the current permission and mount state.
        final String logPath = getLogPath() + File.separator + "LOG" + File.separator;
        File logDir = new File(logPath);
        if (logDir.exists()) {
            FileUtility.deleteDirectory(logDir);
        }
    }

    /**
     * Copies the numbered log files (log.txt, log_1.txt, ...) into the output directory
     * @param logPath Path to the directory containing the log files
     * @param newPath Path to the output directory the log files are copied to
     */
    private static void mergeLogFiles(String logPath, String newPath) {
        File srcDir = new File(logPath);
        File dstDir = new File(newPath);

        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                dstDir.mkdir();
            }

            String currentLogFile = "log.txt";
            int logIndex = 0;

            File originalLog = new File(logPath + File.separator + currentLogFile);
            // Copying stops at the first missing index. If log_2.txt is absent, log_3.txt and
            // later files are not copied.
            while(originalLog.exists()){

                copyFile(logPath + File.separator + currentLogFile,
                        newPath + File.separator + currentLogFile); // copy file to target directory
                logIndex ++;
                currentLogFile = "log_" + logIndex + ".txt";
                originalLog = new File(logPath + File.separator + currentLogFile);
            }
        }
    }

    /**
     * Copies content of file to new file
     * @param filePath Full path to original file
     * @param newPath Full path to new file
     */
    private static void copyFile(String filePath, String newPath) {
        File orgFile = new File(filePath);
        if(!orgFile.exists()) {
            return;
        }

        FileInputStream orgIn = null;
        FileOutputStream tagOut = null;

        try {
            File newFile = new File(newPath);
            if (!newFile.exists())
                newFile.createNewFile();

            orgIn = new FileInputStream(orgFile);
            // FileOutputStream truncates an existing destination. An IOException midway is only
            // logged and leaves a partial copy.
            tagOut = new FileOutputStream(newFile);

            final byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of stream; 0 can only occur for an empty buffer.
            while ((count = orgIn.read(buffer)) > 0) {
                tagOut.write(buffer, 0, count);
            }
        } catch (IOException ioe) {
            LogUtil.errorException(TAG, ioe);
        } finally {
            IoUtils.closeQuietly(orgIn);
            IoUtils.closeQuietly(tagOut);
        }
    }

    /**
     * Copies the files of a directory to a new directory
     * @param filePath Path to source directory
     * @param newPath Path to new directory
     */
    private static void copyDirectory(String filePath, String newPath) {
        File srcDir = new File(filePath);
        File dstDir = new File(newPath);

        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                dstDir.mkdir();
            }
            // Only direct children are handled; subdirectories are not descended into.
            for (File currentFile : srcDir.listFiles()) {
                copyFile(filePath + File.separator + currentFile.getName(), dstDir + File.separator + currentFile.getName());
            }
        }
    }

    /**
     * Deletes the file located at the given path
     * @param filePath Path to file to be removed
     */
    private static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

	private static void writeBuildInfo(final String buildInfoFile) {
		JSONObject buildInfo = new JSONObject();

		FileOutputStream out = null;
		try {
			try {
                //get the build info data
                buildInfo.put("appId", "com.telravio.mdm.samsung");
                buildInfo.put("brand", "examplebrand");
                buildInfo.put("audience", "dev");
                buildInfo.put("versionNumber", "23.9");
                buildInfo.put("buildNumber", "105");
                buildInfo.put("buildSuffix", "");
                buildInfo.put("buildType", "release");

				// write build info data to  file
                File file = new File(buildInfoFile);
                // Any previous file is removed so the export always reflects the values set here.
                if (file.exists()) {
                    file.delete();
                }
                out = new FileOutputStream(file);
                out.write(buildInfo.toString().getBytes());

			} catch (JSONException e) {
				LogUtil.error(TAG, "Failed to generate build information", e);
			} catch (IOException e) {
				LogUtil.error(TAG, "Failed to write build information to file", e);
			}
		}finally {
			IoUtils.closeQuietly(out);
		}
	}

	private static void exportProfiles(final String profilePath) {
        //copy the profile database
        String databasePath = DBAdapter.getInstance().getDatabasePath();
        copyFile(databasePath, profilePath);

        // The extra database export runs only when BuildInfo.isSecureDevice() is false; the raw
        // database file is copied either way.
        if (!BuildInfo.isSecureDevice()) {
            DbExporter.exportDatabase(profilePath);
        }

	}

	private static void exportSharedPreferences(final String preferencepath) {
		Map<String,?> mapSharedPreference = PrefUtils.getAll();
		// With no preferences, no preference file is written at all.
		if (mapSharedPreference == null || mapSharedPreference.isEmpty()){
			return;
		}

		final String methodName = "exportSharedPreference";
		JSONObject jsonSharedPreference = null;

		FileOutputStream out = null;
		try {
			try {
				jsonSharedPreference = new JSONObject(mapSharedPreference);
                //mask sensitive fields if needed
                DbExporter.maskEncryptedFields(jsonSharedPreference);

                // write preference data to json file
				File file = new File(preferencepath);
				if (file.exists()) {
					file.delete();
				}
				out = new FileOutputStream(file);
				// Indented by 2 spaces for readability in the collected logs.
				out.write(jsonSharedPreference.toString(2).getBytes());
			}  catch (JSONException | IOException e) {
				LogUtil.error(TAG, methodName, e);
			}
		}finally {
			IoUtils.closeQuietly(out);
		}
	}
	
	/**
	 * Collects the system log, the profile database, preferences, build information and the log files
	 * into the LOG directory and zips them
	 * @return The zip file path, the system log path if no zip file was created, or null if the LOG
	 * directory could not be prepared
	 */
	public static String collectDeviceLogs() {

		Context context = IdentityApplication.getInstance();
		String targetPath = null;
		final String basePath = getLogPath();
		final String topLogPath = basePath + File.separator + "LOG" + File.separator;

		File topLogDirectory = new File(topLogPath);
		boolean topResult = false;
		if (topLogDirectory.isDirectory()) {
			for (File file: topLogDirectory.listFiles()) {
				if (file.isDirectory()) {
					FileUtility.deleteDirectory(file);
				} else {
					file.delete();
				}
			}
			topResult = true;
		} else {
			topResult = topLogDirectory.mkdirs();
		}
		if (topResult) {
			final String systemLogPath = topLogPath + "systemlog.txt";
			BufferedReader bufferedReader = null;
            BufferedWriter bufferedWriter = null;
			try {
				File systemFile = new File(systemLogPath);
                systemFile.delete();
                List<String> commandLine = new ArrayList<>();
                commandLine.add("logcat");
                commandLine.add("-v");
                commandLine.add("time");
                commandLine.add("-d");
                commandLine.add("-s");
                commandLine.add("*:V");
                // logcat with -d dumps the buffer and exits, so the read loop ends. "-s *:V" makes
                // every tag verbose, and "-v time" adds timestamps to each line.
                Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                StringBuilder log = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line);
                    log.append('\n');
                }
                bufferedWriter = new BufferedWriter(new FileWriter(systemFile));
                bufferedWriter.write(log.toString());
			} catch (IOException e) {
				LogUtil.error(TAG, "Failed to obtain system logs:", e);
			} finally {
                IoUtils.closeQuietly(bufferedWriter);
                IoUtils.closeQuietly(bufferedReader);
			}
			// returned when no zip file is produced
			targetPath = systemLogPath;
			try {
                final String logPath = context.getFilesDir() + "/logs/";

				exportProfiles(topLogPath + "profiles");
				exportSharedPreferences(topLogPath + "preference.txt");

                //add build information to buildinfo.json
                writeBuildInfo(topLogPath + "buildinfo.json");

                //copy all the files from original path to target topLogPath directory
                copyDirectory(logPath, topLogPath);

				// Every occurrence of this app's package name in the files path is swapped for the
				// agent's, to reach the agent's files directory.
				String agentLogPath = replaceAppId(context.getFilesDir().toString(),context.getPackageName());

				if (new File(agentLogPath).exists()) {

					mergeLogFiles(agentLogPath, topLogPath + "agent_log");
				}
                //zip log file with timestamp as the filename
                String logFileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
                final String zippedLogFilePath = topLogPath;
				// The zip is written one level above LOG and moved in afterwards, since zipping
				// into the folder being zipped would add the half-written zip file to itself.
				File zipLogFile = new File(basePath + File.separator + "LOG" + logFileName + ".zip");
				DeviceLogUtils.zipDirectory(new File(topLogPath),zipLogFile);
				final String newLogFile = zippedLogFilePath + File.separator + "LOG" + logFileName + ".zip";
                moveFile(zipLogFile.getAbsolutePath(), newLogFile);
				File file = new File(newLogFile);
				if (file.exists()) {
					targetPath = file.getAbsolutePath();
				}
			} catch (IOException e) {
				LogUtil.errorException(TAG, e);
			}
		}
        return targetPath;
	}

    /**
     * Builds the log upload request addressed to the given email addresses.
     * @param emailForUpload The email addresses for the To: field, separated by comma or semicolon
     * @return The String of the JSON object that contain the email address(s)
     */
    private static String buildUploadPayload(String emailForUpload) {
        // emailForUpload must not be null, since the split throws outside the JSONException
        // handler. If a JSONException occurs, the fields put so far are returned, which may be
        // just "{}".
        final String methodName = "generateDeviceLogUploadObject";
        JSONObject deviceLogUploadObject = new JSONObject();
        try {
            Map<String,String> toAddresses = new HashMap<>();
            //  take the toAddress string and split then using comma or a semicolon
            toAddresses.put("ToAddresses",Arrays.toString(emailForUpload.split(",|;")));
            //add mail info to device log
            JSONObject objSetupInfo  = new JSONObject(toAddresses.toString());
            deviceLogUploadObject.put("LogType",0);
            deviceLogUploadObject.put("MailPayload", objSetupInfo.toString());
            deviceLogUploadObject.put("WifiOnly",false);

        } catch (JSONException e) {
            LogUtil.error(TAG, methodName + ": ", e);
        }
        return deviceLogUploadObject.toString();
    }

    /**
     * Replaces the given app id in the path with the agent app id
     * @param logPath Path containing the app id
     * @param appId App id to be replaced
     * @return The path with the agent app id
     */
	private static String replaceAppId(String logPath, String appId) {
        return logPath.replace(appId,"com.telravio.agent.samsung");
	}

    /**
     * Returns the base directory for the log files
     * If the application has storage access permissions and the external storage is mounted then we get the path to the
     * external files directory, else we get the path to the internal files path
     * @return The path to the files directory for the application either (internal / external)
     */
    private static String getLogPath() {
        Context context = IdentityApplication.getInstance();
        boolean canReadExternalStorage = false;
        if (PermissionUtils.hasStoragePermission(context)) {
            final String state = Environment.getExternalStorageState();
            // External storage is used only when it is mounted writable and storage permission is
            // granted; otherwise the internal files directory is used.
            if (Environment.MEDIA_MOUNTED.equals(state)
                    && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                canReadExternalStorage = true;
            }
        }
        String filesPath = canReadExternalStorage ? context.getExternalFilesDir(null).toString() :
                context.getFilesDir().toString();
        LogUtil.debug(TAG, "getLogPath: " + filesPath);
        return filesPath;
    }

    /**
     * Moves the file located at @param from to @param to
     * @param from Full path to original file
     * @param to Full path to target location where file will be moved
     */
    private static void moveFile(String from, String to) {
        // The source is deleted only after a complete copy, so the file ends up only at the
        // destination path; an incomplete copy is removed and the source is kept.
        copyFile(from, to);
        if (new File(to).length() == new File(from).length()) {
            deleteFile(from);
        } else {
            deleteFile(to);
        }
    }

    /**
     * Creates a json object with value from push-message for log-upload.
     * Is invoked when a push-message instructs the device to upload its logs.
     * We then queue a new log upload with the device logs
     * @param pushMessage push-message string received
     */

    public static void sendLogForPushMessage(final String pushMessage) {

        LogUtil.debug(TAG, "pushMessageValue = " + pushMessage);
        if(pushMessage != null){
            try {
                JSONObject cloudUploadRequest = new JSONObject(pushMessage);
                // LogType is forced to 0, overriding any value the push message carried.
                cloudUploadRequest.put("LogType",0);
                //make sure log upload service is queued
                LogUploadService.enqueueUpload(cloudUploadRequest.toString());
            } catch (JSONException e){
                LogUtil.error(TAG,"sendDeviceLogViaCloudForPushMessage: ",e);
            }
        }

        // The command notification is queued even when the message is null or cannot be parsed.
        IdentityNotificationManager.getInstance().queueCommandNotification(1005);
    }

    public static void sendLogByEmail(final String emailForUpload) {

        String logRequest= buildUploadPayload(emailForUpload);
        //make sure log upload service is queued
        LogUploadService.enqueueUpload(logRequest);
        // The toast is shown right after queuing, without waiting for the upload to finish.
        Toast.makeText(IdentityApplication.getInstance(), R.string.the_email_address_the_log_will_be_sent_to,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds the files of a directory and its subdirectories to the zip stream
     * @param dir The directory to be added
     * @param base The root directory the entry names are relative to
     * @param zos The zip stream to write to
     * @throws IOException
     */
    private static void addDirectoryToZip(File dir, File base, ZipOutputStream zos) throws IOException {
        byte[] bytes = new byte[8192];
        int read;
        FileInputStream fis = null;
        try {
            //traversing subdirectories
            for (File file : dir.listFiles()) {
                if (!file.isDirectory()) {
                    fis = new FileInputStream(file);
                    final String path = file.getPath();
                    // Entry names are relative to base. Example: base "/x/LOG" and file
                    // "/x/LOG/agent_log/log.txt" give "agent_log/log.txt"; the +1 drops the
                    // separator.
                    ZipEntry entry = new ZipEntry(path.substring(base.getPath().length() + 1));
                    // putNextEntry closes the previous entry, so entries are never closed
                    // explicitly.
                    zos.putNextEntry(entry);
                    while (-1 != (read = fis.read(bytes))){

                        zos.write(bytes, 0 , read);
                    }
                    // Each stream is closed once its file is copied. The finally block only covers
                    // the file in progress when an exception escapes.
                    fis.close();
                } else {
                    // Recursion keeps the same base, so nested files keep their folder prefix in
                    // the zip.
                    addDirectoryToZip(file, base, zos);
                }
            }
        }  finally {
            if (null != fis) fis.close();
        }
    }

    /**
     * Compresses the log folder as a zip file
     * @param dir The folder to be compressed
     * @param zipFile The zip file to be created
     * @throws IOException
     */
    private static void zipDirectory(File dir, File zipFile) throws IOException {
        // An earlier zip with the same name is removed so the new archive starts empty.
        if(zipFile.exists()){
            zipFile.delete();
        }
        ZipOutputStream zos = null;
        //create ZipOutputStream to write to the zip file
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            addDirectoryToZip(dir, dir, zos);
        } finally {
            if (null != zos) zos.close();
        }
    }

}
