/*
 * Parcelable app entry that adds display, login and install state to AppRecord. equals and
 * hashCode use rowKey alone, so two instances with the same rowKey are equal whatever their other
 * fields hold. rowKey must therefore be set before an instance is compared, hashed or put in a
 * set.
 */
package app.appmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class WebApp extends AppRecord implements Parcelable {

	public boolean selected;

	public String category;

	public String url;

	public String username;

	public String homeUrl;

	public int sortOrder = 0;

	/**
	 * displayMode starts at 1; sortOrder and installState start at 0.
	 */
	public int displayMode = 1;

	public boolean system;

	public boolean favorite;

	public boolean locked;

	public boolean requiresLogin;

	public String revision;

	public boolean installed;

	public boolean launchable;

	public boolean hasCredentials;

	public boolean needsUpdate;

	public String userTag;

	public boolean pinned;

	public int installState = 0;

	/**
	 * enabled and visible start true, but the Parcel constructor overwrites them with the stored
	 * values.
	 */
	public boolean enabled = true;

	public boolean visible = true;

	public boolean pendingUpdate = false;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also accepts subclasses of WebApp, which are then compared by rowKey only.
		if (o == null || !(o instanceof WebApp)) {
			return false;
		}
		return this.rowKey.equals(((WebApp) o).rowKey);
	}

	@Override
	public int hashCode() {
		return this.rowKey.hashCode();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Parcel keeps no field names, so this write order must match the read order in
		// WebApp(Parcel) exactly. rowId, displayName, secure, selected and pinned are not written, so they
		// come back at their defaults.
		out.writeString(rowKey);
		out.writeString(icon);
		out.writeString(description);
		out.writeString(packageVersion);
		out.writeString(url);
		out.writeString(username);
		out.writeInt(locked ? 1 : 0);
		out.writeInt(requiresLogin ? 1 : 0);
		out.writeInt(sortOrder);
		out.writeInt(displayMode);
		out.writeInt(installState);
		out.writeInt(system ? 1 : 0);
		out.writeInt(favorite ? 1 : 0);
		out.writeString(category);
		out.writeString(revision);
		out.writeInt(installed ? 1 : 0);
		out.writeInt(launchable ? 1 : 0);
		out.writeInt(hasCredentials ? 1 : 0);
		out.writeInt(needsUpdate ? 1 : 0);
		out.writeString(userTag);
		out.writeString(homeUrl);
		out.writeInt(enabled ? 1 : 0);
		out.writeInt(visible ? 1 : 0);
		out.writeInt(pendingUpdate ? 1 : 0);
	}

	/**
	 * Parcelable requires this CREATOR; createFromParcel delegates to the package-private Parcel
	 * constructor, and newArray only allocates.
	 */
	public static final Parcelable.Creator<WebApp> CREATOR = new Parcelable.Creator<WebApp>() {
		public WebApp createFromParcel(Parcel in) {
			return new WebApp(in);
		}

		public WebApp[] newArray(int size) {
			return new WebApp[size];
		}
	};

	/**
	 * Booleans are stored as 1 or 0. Most are read with == 1 and the last three with != 0; both
	 * give the same result for values writeToParcel produces.
	 */
	WebApp(Parcel in) {
		rowKey = in.readString();
		icon = in.readString();
		description = in.readString();
		packageVersion = in.readString();
		url = in.readString();
		username = in.readString();
		locked = (in.readInt() == 1) ? true : false;
		requiresLogin = (in.readInt() == 1) ? true : false;
		sortOrder = in.readInt();
		displayMode = in.readInt();
		installState = in.readInt();
		system = (in.readInt() == 1) ? true : false;
		favorite = (in.readInt() == 1) ? true : false;
		category = in.readString();
		revision = in.readString();
		installed = (in.readInt() == 1) ? true : false;
		launchable = (in.readInt() == 1) ? true : false;
		hasCredentials = (in.readInt() == 1) ? true : false;
		needsUpdate = (in.readInt() == 1) ? true : false;
		userTag = in.readString();
		homeUrl = in.readString();
		enabled = (in.readInt() != 0) ? true : false;
		visible = (in.readInt() != 0) ? true : false;
		pendingUpdate = (in.readInt() != 0) ? true : false;
	}

	public WebApp() {
		super();
	}
}
