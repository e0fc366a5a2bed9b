/*
 * Turns a policy's comma-separated value into readable text built from string resources, and
 * registers the feature name-to-id table for the Bluetooth payload. getFeatureSummary matches each
 * item against a fixed set of UUID strings. getPolicySummary parses each item as an integer
 * profile flag and looks it up in a table built on its first call. Both return null when the
 * policy value is null, and the static block fills the shared maps when the class is first loaded.
 */
package app.bluetooth;

import android.content.Context;

import app.util.SimplePolicy;

import com.telravio.mdm.samsung.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

/**
 * The class of utility to get the policy summary
 */
public final class BluetoothPolicyUtility {

    /**
     * The map of payload
     */
    public static Map<String, Map<String, Integer>> payloadMaps = new HashMap<String, Map<String, Integer>>();
    /**
     * The map of feature ids
     */
    private static HashMap<String, Integer> featureIds;
    /**
     * The map of feature names
     */
    private static HashMap<Integer, String> featureNames = new HashMap<Integer, String>();
    /**
     * The map of Bluetooth profile flags to string resource ids
     */
    private static HashMap<Integer, Integer> profileResIds;

    static {
        //Feature Ids and Feature Names
        featureNames.put(1000, "AllowOutgoingCalls");
        // Each id maps to one name and no name repeats, so the reversed map built below keeps
        // every entry.
        featureNames.put(1001, "DesktopConnectivityState");
        featureNames.put(1003, "DiscoverableState");
        featureNames.put(1004, "AllowBluetoothDataTransfer");
        featureNames.put(1005, "PairingState");
        featureNames.put(1006, "LimitedDiscoverableState");
        featureNames.put(1007, "BluetoothUUIDsToWhiteList");
        featureNames.put(1008, "BluetoothUUIDsToBlackList");
        featureNames.put(1009, "BluetoothDevicesToWhiteList");
        featureNames.put(1010, "BluetoothDevicesToBlackList");
        featureNames.put(1011, "BluetoothLogEnabled");
        featureNames.put(1012, "BluetoothProfileEnabled");
        featureNames.put(1013, "BluetoothProfileDisabled");

        featureIds = new HashMap<String, Integer>();
        // Inverting featureNames gives the name-to-id lookup; HashMap iteration order does not
        // matter because every pair is copied.
        for (Integer featureId : featureNames.keySet()) {
            featureIds.put(featureNames.get(featureId), featureId);
        }
        // The map stored under the payload key is the same featureIds object, not a copy, so a
        // later change to either one is seen through both.
        payloadMaps.put("com.telravio.mobile.bluetooth.safe.payload", featureIds);
    }

    /**
     * The method of getting feature summary
     *
     * @param context - the context
     * @param policy  - the policy to get summary
     * @return - the feature summary
     */
    public static String getFeatureSummary(Context context, SimplePolicy policy) {
        // Stays null if policyValue is null; otherwise it becomes the joined text, which may be
        // empty.
        String featureSummary = null;
        LogUtil.debug("BluetoothPolicyManagerUtility", "getBluetoothFeatureSummary-->Begin");

        if (policy.policyValue != null) {
            StringBuilder value = new StringBuilder();
            value.setLength(0);

            // StringUtils.split treats consecutive commas as one separator and drops empty tokens,
            // so "a,,b" yields two items. Tokens are not trimmed, so " a" matches none of the
            // UUIDs below.
            String[] featuresString = StringUtils.split(policy.policyValue, ",");

            if (featuresString != null) {
                for (String temp : featuresString) {
                    // The separator depends only on whether text has already been written. For
                    // "X,Y" with both known, the result is textX, CRLF, textY, while an
                    // unrecognised first item adds nothing.
                    if (value.length() > 0) {
                        value.append("\r\n");
                    }

                    // Zero marks "no match"; Android resource ids are never zero, so it cannot be
                    // confused with a real string.
                    int uuidResId = 0;

                    // UUIDs are compared ignoring letter case, so either case of each one matches.
                    if (temp.equalsIgnoreCase("0000110D-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_a2dp_receiver_and_source;
                    } else if (temp.equalsIgnoreCase("0000110B-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_a2dp_receiver;
                    } else if (temp.equalsIgnoreCase("0000110A-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_a2dp_source;
                    } else if (temp.equalsIgnoreCase("0000110E-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_avrcp_sending_command;
                    } else if (temp.equalsIgnoreCase("0000110C-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_avrcp_receiving_command;
                    } else if (temp.equalsIgnoreCase("0000000f-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_bnep;
                    } else if (temp.equalsIgnoreCase("00001122-0000-1000-8000-00805f9b34fb")) {
                        uuidResId = R.string.bluetooth_feature_bpp;
                    } else if (temp.equalsIgnoreCase("00001103-0000-1000-8000-00805f9b34fb")) {
                        uuidResId = R.string.bluetooth_feature_dun;
                    } else if (temp.equalsIgnoreCase("00001106-0000-1000-8000-00805f9b34fb")) {
                        uuidResId = R.string.bluetooth_feature_ftp;
                    } else if (temp.equalsIgnoreCase("0000111F-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_hfp_gateway_alone;
                    } else if (temp.equalsIgnoreCase("0000111E-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_hfp_gateway_controller;
                    } else if (temp.equalsIgnoreCase("00001124-0000-1000-8000-00805f9b34fb")) {
                        uuidResId = R.string.bluetooth_feature_hid;
                    } else if (temp.equalsIgnoreCase("00001112-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_hsp_gateway_alone;
                    } else if (temp.equalsIgnoreCase("00001108-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_hsp_gateway_controller;
                    } else if (temp.equalsIgnoreCase("00001116-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_nap;
                    } else if (temp.equalsIgnoreCase("00001105-0000-1000-8000-00805f9b34fb")) {
                        uuidResId = R.string.bluetooth_feature_opp;
                    } else if (temp.equalsIgnoreCase("00001115-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_panu;
                    } else if (temp.equalsIgnoreCase("0000112f-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_pbap_srouce;
                    } else if (temp.equalsIgnoreCase("00001130-0000-1000-8000-00805f9b34fb")) {
                        uuidResId = R.string.bluetooth_feature_pbap_srouce_receiver;
                    } else if (temp.equalsIgnoreCase("0000112D-0000-1000-8000-00805F9B34FB")) {
                        uuidResId = R.string.bluetooth_feature_sap;
                    } else if (temp.equalsIgnoreCase("00001101-0000-1000-8000-00805f9b34fb")) {
                        uuidResId = R.string.bluetooth_feature_spp;
                    }

                    // Logs 0 for any item that matched none of the UUIDs above.
                    LogUtil.debug("BluetoothPolicyManagerUtility", "resId=" + uuidResId);
                    // Unmatched items add no text, though a separator may already have been
                    // appended before them.
                    if (uuidResId != 0)
                        value.append(context.getString(uuidResId));
                }
            }

            featureSummary = value.toString();
        }

        LogUtil.debug("BluetoothPolicyManagerUtility", "getBluetoothFeatureSummary-->end");
        return featureSummary;
    }

    /**
     * The method of getting policy summary
     *
     * @param context - the context
     * @param policy  - the policy to get summary
     * @return - the policy summary
     */
    public static String getPolicySummary(Context context, SimplePolicy policy) {
        // Null is returned unchanged when the policy has no value.
        String policyStr = null;
        LogUtil.debug("BluetoothPolicyManagerUtility", "getBluetoothPolicySummary--->begain new");

        String[] featuresString = null;

        // The profile table is built on the first call and kept in the static field for all later
        // calls.
        if (profileResIds == null) {
            // Profile flags: HSP, HFP, PBAP, A2DP, AVRCP, DUN, FTP, SPP, SAP, BPP
            profileResIds = new HashMap<Integer, Integer>();
            // Each key is a single bit, and lookups use the exact key, so a combined value such as
            // 3 (1|2) matches nothing and is skipped rather than split into HSP and HFP.
            profileResIds.put(1, R.string.policy_bluetooth_profile_hsp);
            profileResIds.put(2, R.string.policy_bluetooth_profile_hfp);
            profileResIds.put(4, R.string.policy_bluetooth_profile_pbap);
            profileResIds.put(8, R.string.policy_bluetooth_profile_a2dp);
            profileResIds.put(16, R.string.policy_bluetooth_profile_avrcp);
            profileResIds.put(32, R.string.policy_bluetooth_profile_dun);
            profileResIds.put(64, R.string.policy_bluetooth_profile_ftp);
            profileResIds.put(128, R.string.policy_bluetooth_profile_spp);
            profileResIds.put(256, R.string.policy_bluetooth_profile_sap);
            profileResIds.put(512, R.string.policy_bluetooth_profile_bpp);
        }
        if (policy.policyValue != null) {
            StringBuilder value = new StringBuilder();
            value.setLength(0);

            // Each item must be a plain decimal integer; Integer.valueOf below throws
            // NumberFormatException for text like "8 " or "a2dp", and this method does not catch
            // it.
            featuresString = StringUtils.split(policy.policyValue, ",");

            for (String temp : featuresString) {
                // Lines are joined with \n here, unlike the \r\n used by getFeatureSummary.
                if (value.length() > 0) {
                    value.append("\n");
                }

                Integer resId = profileResIds.get(Integer.valueOf(temp));

                // A flag outside the table, such as 1024, gives a null id and adds no text.
                if (resId != null) {
                    value.append(context.getString(resId));
                }
            }

            // An empty policy value yields no tokens, so the result is an empty string, not null.
            policyStr = value.toString();
        }

        LogUtil.debug("BluetoothPolicyManagerUtility", "getBluetoothPolicySummary--->end");
        return policyStr;
    }

}
