package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable carrier for policy fields. Its own fields are written after the base class state, so
 * every subclass field follows whatever BaseParcelable writes.
 */
public class ParcelablePolicy extends BaseParcelable {

	private String scope;
	private String source;
	private String note;
	private String profileId;
	private String displayName;
	private String description;
	private String category;
	private String identifier;
	private String status;
	private String owner;

	private String key;
	private String label;
	private String mode;
	private String group;
	private String extra;

	private String target;
	private String kind;
	private String version2;
	private String[] keyList;
	private String[] valueList;
	private String reason;
	private Object objectValues[];
	private String token;

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setObjectValues(Object objectValues[]) {
		this.objectValues = objectValues;
	}

	public void setVersion(String version) {
		this.version2 = version;
	}

	public void setValueList(String[] valueList) {
		this.valueList = valueList;
	}

	public void setKeyList(String[] keyList) {
		this.keyList = keyList;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setLabel(String name) {
		this.label = name;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setSource(String device) {
		this.source = device;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * Leaves every field null. The writeString and writeStringArray calls below accept null and
	 * read it back as null.
	 */
	public ParcelablePolicy() {
		super();
	}

	/**
	 * Required by Parcelable so that receivers can rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<ParcelablePolicy> CREATOR = new Parcelable.Creator<ParcelablePolicy>() {
		public ParcelablePolicy createFromParcel(Parcel in) {
			return new ParcelablePolicy(in);
		}

		public ParcelablePolicy[] newArray(int size) {
			return new ParcelablePolicy[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly, starting with the super call. Adding,
		// removing or swapping one line shifts every later field.
		super.writeToParcel(dest, flags);
		dest.writeString(profileId);
		dest.writeString(displayName);
		dest.writeString(description);
		dest.writeString(category);
		dest.writeString(status);
		dest.writeString(owner);
		dest.writeString(key);
		dest.writeString(label);
		dest.writeString(mode);
		dest.writeString(group);
		dest.writeString(identifier);
		dest.writeString(source);
		dest.writeString(target);
		dest.writeString(scope);
		dest.writeString(reason);
		dest.writeString(token);
		//version
		dest.writeString(version2);
		dest.writeString(kind);
		dest.writeString(extra);
		dest.writeString(note);
		// Null arrays survive the round trip: createStringArray returns null for them.
		dest.writeStringArray(keyList);
		dest.writeStringArray(valueList);
		// Read back with the class loader of String[], which is the bootstrap loader (null).
		// Elements should be platform types.
		dest.writeArray(objectValues);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		profileId = in.readString();
		displayName = in.readString();
		description = in.readString();
		category = in.readString();
		status = in.readString();
		owner = in.readString();
		key = in.readString();
		label = in.readString();
		mode = in.readString();
		group = in.readString();
		identifier = in.readString();
		source = in.readString();
		target = in.readString();
		scope = in.readString();
		reason = in.readString();
		token = in.readString();
		version2 = in.readString();
		kind = in.readString();
		extra = in.readString();
		note = in.readString();
		keyList = in.createStringArray();
		valueList = in.createStringArray();
		objectValues = in.readArray(String[].class.getClassLoader());
	}

	/**
	 * Runs the implicit super() first, then readFromParcel, which reads the base class state
	 * before these fields.
	 */
	public ParcelablePolicy(Parcel in) {
		readFromParcel(in);
	}

}
