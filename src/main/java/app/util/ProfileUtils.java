package app.util;

import android.content.Context;
import android.util.Base64;

import app.log.LogUtil;
import app.policy6.ProfileInfo;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Utilities for locally stored profiles.
 * All APIs in this class should run in the Async threads, not in UI Thread
 */
public final class ProfileUtils {

    //Encode file name with BASE64 to avoid illegal/control char and Unicode characters
    private static String encodeFileName(String src){
        // saveProfile and removeProfile both derive names here, so the same UID always maps to the
        // same file. getBytes uses the platform default charset, and the DEFAULT flag can add line
        // breaks to the name. A '/' of the encoding becomes '_', so the name stays one file in the
        // folder and names saved before without a '/' stay the same.
        return Base64.encodeToString(src.getBytes(), Base64.DEFAULT).replace('/', '_');
    }

    /**
     * Load all profiles from local storage
     * This method has heavy I/O and Memory operation. DON'T call in UI Thread
     * @param context App context
     * @return List of the profile
     */
    public static List<NSDictionary> loadAllProfiles(Context context){
        //Get all profile files
        File profileDir  = context.getDir("profiles", Context.MODE_PRIVATE);
        File[] profileFiles = profileDir.listFiles();
        List<NSDictionary> result =  new ArrayList<NSDictionary>();
        //Read profiles one by one.
        for (File profile : profileFiles) {
            NSDictionary pListItem = readProfile(profile.getAbsolutePath());
            if(pListItem != null){
                result.add(pListItem);
            }
        }
        return result;
    }

    /**
     * Get all profile from local storage
     * @param context App context
     * @return Array of the File
     */
    public static File[] getProfileFiles(Context context){
        //Get all profile files
        File profileDir  = context.getDir("profiles", Context.MODE_PRIVATE);
        return profileDir.listFiles();
    }

    /**
     * Read profile
     * @param fullFilePath fullFilePath
     */
    public static NSDictionary readProfile(String fullFilePath){
        NSDictionary pListFromLocal = null;
        byte[] buffer = null;
        File profile = new File(fullFilePath);
        FileInputStream in = null;
        try {
            // The buffer is sized from the length at open time and filled by a single read;
            // readLen is only logged.
            buffer = new byte[(int)profile.length()];
            in=new FileInputStream(profile);
            int readLen = in.read(buffer);
            LogUtil.debug("ProfileUtils", "readLen=" + readLen);
            pListFromLocal = (NSDictionary) BinaryPropertyListParser.parse(buffer);
        }
        catch (Exception ex){
            // Any failure, including I/O, parsing, or a root that is not a NSDictionary, yields
            // null.
            LogUtil.debugException("ProfileUtils", ex);
            ex.printStackTrace();
        }
        finally {
            IOUtils.closeQuietly(in);
        }
        return  pListFromLocal;
    }

    /**
     * Remove all profiles from local storage
     * This method has heavy I/O and Memory operation. DON'T call in UI Thread
     * @param context App context
     */
    public static void removeAllProfiles(Context context){
        LogUtil.info("ProfileUtils", "Remove all profiles from local");
        //Get all profile files
        File profileDir  = context.getDir("profiles", Context.MODE_PRIVATE);
        File[] profileFiles = profileDir.listFiles();
        // Only direct entries are removed; delete results are ignored.
        for (File profile : profileFiles) {
            profile.delete();
        }
    }

    /**
     * Remove profile with UID
     * This method has heavy I/O and Memory operation. DON'T call in UI Thread
     * @param context App context
     * @param profileUID Profile identifier;
     */
    public static void removeProfile(Context context, String profileUID){
        LogUtil.info("ProfileUtils", "Remove profile from local: "+ profileUID);
        File profileDir  = context.getDir("profiles", Context.MODE_PRIVATE);
        // Must match the encoding used by saveProfile, or the file is not found.
        String profileName = encodeFileName(profileUID);
        File profile = new File(profileDir, profileName);
        if (profile.exists()){
            profile.delete();
        }
    }

    /**
     * Save the profile wrapper with complicated data array
     * This method has heavy I/O and Memory operation. DON'T call in UI Thread
     * @param context App context
     * @param profile the profile;
     */
    public static void saveProfile(Context context, NSDictionary profile){
        ProfileInfo pInfo = new ProfileInfo(profile);
        LogUtil.info("ProfileUtils", "Save profile to local: "+ pInfo.getIdentifier());
        File profileDir  = context.getDir("profiles",Context.MODE_PRIVATE);
        //UID is base64 encoded and match file name.
        String profileName = encodeFileName(pInfo.getIdentifier());
        File profileFile = new File(profileDir, profileName);
        //Write the PList
        File tmpFile = null;
        try{
            // Write failures are logged only, so callers cannot tell whether the profile was
            // stored.
            tmpFile = File.createTempFile("profile", ".tmp", context.getCacheDir());
            BinaryPropertyListWriter.write(tmpFile, profile);
            if (profileFile.exists()){
                profileFile.delete();
            }
            if (!tmpFile.renameTo(profileFile)){
                throw new IOException("Rename profile failed");
            }
            //Save the lastModified timestamp;
            profileFile.setLastModified(System.currentTimeMillis());
        }catch (IOException ex){
            LogUtil.warnWithCause("ProfileUtils", "Write profile error", ex);
            if (tmpFile != null){
                tmpFile.delete();
            }
        }
    }
}
