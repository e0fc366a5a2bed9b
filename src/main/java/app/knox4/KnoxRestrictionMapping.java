/*
 * Holds the payload key names of the Knox restriction payload and the two tables that getPayloads
 * wraps into one PolicyMapping under PAYLOAD_KEY. keysMap turns a payload key into its numeric
 * policy id, and statusMap turns a policy id into its status name; the ids match the
 * KNOX_RESTRICTION_ constants of KnoxRestrictionManager.
 */
package app.knox4;

import java.util.HashMap;
import java.util.Map;

import app.policy7.PolicyMapping;

public class KnoxRestrictionMapping {
	public static final String KEY_SET_SD_CARD_ACCESS_WHITE_LIST = "SdCardAccessWhiteList";
	public static final String KEY_ALLOW_SHARE_LIST = "AllowShareList";
	public static final String KEY_USE_SECURE_KEYPAD = "UseSecureKeypad";
	public static final String KEY_ALLOW_CAMERA = "AllowCamera";
	public static final String KEY_SET_SCREEN_CAPTURE = "SetScreenCapture";
	public static final String KEY_ALLOW_MOVE_FILES_TO_OWNER = "AllowMoveFilesToOwner";
	public static final String KEY_ENABLE_BLUETOOTH = "EnableBluetooth";
	public static final String KEY_ENABLE_NFC = "EnableNFC";
	public static final String KEY_ALLOW_MOVE_FILES_TO_CONTAINER = "AllowMoveFilesToContainer";
	public static final String KEY_ALLOW_CHANGE_DATA_SYNC = "AllowChangeDataSync";
	/**
	 * Allow, AppNames and SyncProperty are read inside each AllowChangeDataSync array entry, not
	 * at the top level, so keysMap has no entry for them.
	 */
	public static final String KEY_ALLOW = "Allow";
	public static final String KEY_APP_NAMES = "AppNames";
	public static final String KEY_SYNC_PROPERTY = "SyncProperty";
	public static final String KEY_ENABLE_USB_ACCESS = "EnableUSBAccess";
	public static final String KEY_ALLOW_CONTACTS_SHARING = "AllowContactsSharing";
	public static final String KEY_ALLOW_OTHER_ADMIN_APP_INSTALL = "AllowOtherAdminAppInstallation";
	public static final String PAYLOAD_KEY = "com.telravio.mobile.restrictions.knox.payload";
	/**
	 * Filled once by the static block; the same map objects are handed to every PolicyMapping that
	 * getPayloads creates.
	 */
	private static Map<String, Integer> keysMap = new HashMap<>();
	private static Map<Integer, String> statusMap = new HashMap<>();

	static {
		keysMap.put(KEY_ALLOW_SHARE_LIST, 5201);
		keysMap.put(KEY_ALLOW_CAMERA, 5202);
		keysMap.put(KEY_USE_SECURE_KEYPAD, 5203);
		keysMap.put(KEY_SET_SCREEN_CAPTURE, 5204);
		keysMap.put(KEY_ALLOW_MOVE_FILES_TO_CONTAINER, 5205);
		keysMap.put(KEY_ALLOW_MOVE_FILES_TO_OWNER, 5206);
		keysMap.put(KEY_ENABLE_BLUETOOTH, 5209);
		keysMap.put(KEY_ENABLE_NFC, 5210);
		// AllowChangeDataSync maps only to the allow id 5207; 5208 has a status name but no
		// payload key, since its rows come from entries of the same array whose Allow is false.
		keysMap.put(KEY_ALLOW_CHANGE_DATA_SYNC, 5207);
		keysMap.put(KEY_SET_SD_CARD_ACCESS_WHITE_LIST, 5211);
		keysMap.put(KEY_ENABLE_USB_ACCESS, 5212);
		keysMap.put(KEY_ALLOW_CONTACTS_SHARING, 5213);
		keysMap.put(KEY_ALLOW_OTHER_ADMIN_APP_INSTALL, 5214);

		statusMap.put(5201, "knox_restriction_allow_sharelist");
		statusMap.put(5202, "knox_restriction_allow_camera");
		statusMap.put(5203, "knox_restriction_use_securekeypad");
		statusMap.put(5204, "knox_restriction_set_screen_capture");
		statusMap.put(5205, "knox_restriction_set_allow_move_files_to_container");
		statusMap.put(5206, "knox_restriction_set_allow_move_files_to_owner");
		statusMap.put(5209, "knox_restriction_enable_bluetooth");
		statusMap.put(5210, "knox_restriction_enable_nfc");
		statusMap.put(5207, "knox_restriction_set_allow_change_data_sync");
		statusMap.put(5208, "knox_restriction_set_disallow_change_data_sync");
		statusMap.put(5211, "knox_restriction_allow_sdcard_whiteList");
		statusMap.put(5212, "knox_restriction_enable_usb_access");
		statusMap.put(5213, "knox_restriction_allow_contacts_sharing");
		statusMap.put(5214, "knox_restriction_allow_other_admin_app_installation");
	}

	/**
	 * Builds a new one-entry map on each call, so changing the returned map does not affect later
	 * calls.
	 */
	public static Map<String, PolicyMapping> getPayloads() {
		HashMap<String, PolicyMapping> result = new HashMap<>();
		result.put(PAYLOAD_KEY, new PolicyMapping("knox_restriction", keysMap, statusMap));
		return result;
	}
}
