/*
 * Exposes the message_category string resource id as a constant.
 */
package app.resources;

import com.telravio.mdm.samsung.R;

public final class MessageResources {
	public static final int messageResId = R.string.message_category;
}
