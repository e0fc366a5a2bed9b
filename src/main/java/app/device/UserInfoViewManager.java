/*
 * Fills the user header with a display name, a company name and an avatar taken from preferences.
 * It keeps these current by reacting to changes of the three matching keys. Call refresh for the
 * initial fill, register when the screen becomes active, and unregister when it stops.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telravio.directcontrol.activity.view.CircleImageView;
import com.telravio.mdm.samsung.R;

import app.log.LogUtil;

import org.apache.commons.lang3.StringUtils;

import app.prefs.PrefUtils;

import app.policy6.MdmSettings;

/**
 * View manager for the user information layout
 */
public class UserInfoViewManager {

	private TextView usernameText;
	private TextView companyText;
	private CircleImageView avatarImage;
	private Context context;
	
	public UserInfoViewManager(Context c, View layout) {
	    context = c;
		usernameText = (TextView) layout.findViewById(R.id.username_text);
		companyText = (TextView) layout.findViewById(R.id.company_text);
		avatarImage = (CircleImageView) layout.findViewById(R.id.avatar_image);
	}

	/**
	 * @return user name without the domain part
	 */
	private String getUserName() {
		// Cuts everything from the first '@': "abc@xyz" becomes "abc". A name without '@',
		// including the empty default, is returned unchanged.
		String username = PrefUtils.getString("telravio_user", "");
		int index = username.indexOf('@');
		if (index != -1) {
			username = username.substring(0, index);
		}

		return username;
	}
	
	/**
	 * @param prefs preferences instance
	 * @param key the key that changed
	 */
	private void onPreferenceChanged(SharedPreferences prefs, String key) {
		// Each key updates only its own view, so a change to one field does not reload the avatar.
		if (key.equals("LI_DISPLAY_NAME")) {
			updateDisplayName();
		} else if (key.equals("LI_CUSTOMER")) {
			updateCompany();
		} else if (key.equals("LI_CUSTOMER_PICTURE")) {
			loadAvatar();
		}
	}
	
	/**
	 * load the avatar image
	 */
	private void loadAvatar() {
		String avatar = PrefUtils.getString("LI_CUSTOMER_PICTURE", "");
		// Skips an empty value and the literal text "null" in any letter case. Otherwise the
		// stored value is appended to the configured pod URL to form the image address.
		if (!TextUtils.isEmpty(avatar) && !StringUtils.equalsIgnoreCase(avatar, "null")) {
			LogUtil.debug(TAG, "Load user avatar: " + avatar);
		
			avatarImage.loadImage(MdmSettings.getInstance(context).podUrl + avatar, true);
		}
	}

	/**
	 * update company name
	 */
	private void updateCompany() {
		companyText.setText(PrefUtils.getString("LI_CUSTOMER", ""));
	}

	/**
	 * update user display name
	 */
	private void updateDisplayName() {
		// The stripped user name is used only when no display name is stored at all; a stored
		// empty name is shown as empty.
		String displayName = PrefUtils.getString("LI_DISPLAY_NAME", getUserName());
		usernameText.setText(displayName);
	}

	public void refresh() {
		updateDisplayName();
		updateCompany();
		loadAvatar();
	}
	
	/**
	 * register status listener
	 */
	public void register() {
		PrefUtils.registerListener(preferenceListener);
		
		// The avatar is reloaded only when the view holds a drawable whose bitmap is gone. That
		// drawable is cast to BitmapDrawable to check its bitmap.
		Drawable drawable = avatarImage.getDrawable();
		if (avatarImage.getDrawable() != null
				&& ((BitmapDrawable) drawable).getBitmap() == null) {
			loadAvatar();
		}
	}

	/**
	 * unregister status listener
	 */
	public void unregister() {
		PrefUtils.unregisterListener(preferenceListener);
	}

	/**
	 * Held in a field so the same instance is registered and unregistered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = 
			(pref, key) -> {onPreferenceChanged(pref, key);};
	
	private static final String TAG = "UserInfoViewManager";
}
