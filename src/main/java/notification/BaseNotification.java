/*
 * Holds the data shared by every notification kind: operation, command id, device id, generation
 * time, message, and read and expand state. A notification is built from raw content JSON, a
 * received operation, a database row or a parcel. Every path except the parcel parses the date and
 * then calls the overridable parseJson so a subclass can pull its own fields from the content.
 * toContentValues and the Cursor constructor share column names, and writeToParcel and the Parcel
 * constructor share field order, so each pair must change together. Sorting puts the newest first,
 * and equality rests on the command id.
 */
package notification;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.directcontrol.command.payload.BaseOperation;

import app.database.DbUtils;
import app.log.LogUtil;
import app.util.DateFormatUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNotification
        implements Parcelable, Comparable<BaseNotification> {

    private ReadState readState;
    private DisplayState displayState;

    public enum ReadState {
        NEW, READ
    }

    public enum DisplayState {
        EXPANDED, COLLAPSE
    }

    private String operation;

    protected String message;

    private String generatedDate;

    private long generatedTime;

    private String commandUuid;

    private String pushNumbers;

    private String udid;

    public BaseNotification(String operation, String content, String generatedDate)
	throws JSONException, ParseException {
	this.readState = ReadState.NEW;
	this.displayState = DisplayState.EXPANDED;
	this.operation = operation;
	this.generatedDate = generatedDate;
	this.generatedTime = parseDate(this.generatedDate);
	JSONObject jContent = new JSONObject(content);
	// When the content has no CommandUuid, an id is built from the operation and the date, so
	// equality of such notifications depends on both.
	this.commandUuid = jContent.optString("CommandUuid", operation
		+ "-" + this.generatedDate);
	this.udid = jContent.optString("UDID");
	// Runs the subclass override before the subclass constructor body, so subclass fields it sets
	// must have no initializers or they would overwrite the parsed values.
	parseJson(jContent);
    }

    private static String createGmtDateFormat(String oldDate) {

	// Splitting on dot, z and Z separates the seconds from the fraction; for a value ending in
	// ".123456Z" the parts are the date-time and "123456", because split drops the empty piece
	// after Z.
	String[] splitDateTime = oldDate.split("[\\.zZ]");

	if (splitDateTime != null && splitDateTime.length > 0
		&& splitDateTime.length <= 2) {
	    // A value with no fraction, such as one ending in ":00Z", gets ".000Z" appended so it fits
	    // the millisecond pattern.
	    if (splitDateTime.length == 1)
		return splitDateTime[0] + ".000Z";

	    // Fractions longer than three digits are cut to milliseconds, so "123456" becomes ".123Z";
	    // fractions of three digits or fewer fall through and the input is returned unchanged.
	    if (splitDateTime[1] != null && splitDateTime[1].length() > 3) {
		return splitDateTime[0] + "." + splitDateTime[1].substring(0, 3) + "Z";
	    }

	} else {
	    LogUtil.warn(NOTIFICAIONT_CENTER,
		    "The date Time format is wrong: " + oldDate);
	}
	return oldDate;
    }

    public static String formatDate(long generatedDate) {
	final SimpleDateFormat sdf = DateFormatUtil
		.createUtcDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	Date date = new Date(generatedDate);
	return sdf.format(date);
    }

    public static long parseDate(String generatedDate) throws ParseException {
	final SimpleDateFormat sdf = DateFormatUtil
		.createUtcDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	return sdf.parse(createGmtDateFormat(generatedDate)).getTime();
    }

    @Override
    public int compareTo(BaseNotification another) {
	// The arguments are swapped to sort descending: an item at 2000 ms compares before one at 1000
	// ms, so the newest comes first.
	return Long.compare(another.generatedTime, generatedTime);
    }

    @Override
    public int describeContents() {
	return 0;
    }

    public String getCommandUuid() {
	return commandUuid;
    }

    // Another form that callers use for getCommandUuid.
    public String getCmdUid() {
	return getCommandUuid();
    }

    @Override
    public boolean equals(Object o) {
	if (this == o)
	    return true;
	if (o == null || getClass() != o.getClass())
	    return false;

	BaseNotification that = (BaseNotification) o;

	return commandUuid != null ? commandUuid.equals(that.commandUuid)
		: that.commandUuid == null;
    }

    /**
     * The base content is an empty object; subclasses return their own fields so parseJson can
     * restore them from the content column.
     */
    protected JSONObject toJson() throws JSONException {
	return new JSONObject();
    }

    public long getGeneratedTime() {
	return generatedTime;
    }

    public String getMessage() {
	return message;
    }

    @Override
    public int hashCode() {
	return commandUuid != null ? commandUuid.hashCode() : 0;
    }

    public String getOperation() {
	return operation;
    }

    public String getPushNumbers() {
	return pushNumbers;
    }

    public boolean isExpanded() {
	return displayState == DisplayState.EXPANDED;
    }

    public boolean isRead() {
	return readState == ReadState.READ;
    }

    protected void parseJson(JSONObject json) throws JSONException {

    }

    public void setReadState(ReadState readState) {
	this.readState = readState;
    }

    public void setDisplayState(DisplayState displayState) {
	this.displayState = displayState;
    }

    /**
     * Create ContentValues from this notification.
     */
    public ContentValues toContentValues() throws JSONException {
	ContentValues values = new ContentValues();
	// These column names must match the ones read by the Cursor constructor; both states are
	// stored by constant name.
	values.put("cmd_uid", commandUuid);
	values.put("udid", udid);
	values.put("operation", operation);
	values.put("generated_date", generatedDate);
	values.put("content", toJson().toString());
	values.put("result", readState.name());
	values.put("show_status", displayState.name());
	return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	// This field order is a contract with the Parcel constructor, and subclasses append their own
	// fields after it.
	dest.writeString(operation);
	dest.writeString(commandUuid);
	dest.writeString(message);
	dest.writeString(generatedDate);
	dest.writeLong(generatedTime);
	dest.writeString(readState.name());
	dest.writeString(udid);
	dest.writeString(displayState.name());
	dest.writeString(pushNumbers);

    }

    public BaseNotification(BaseOperation command) throws JSONException, ParseException {
	readState = ReadState.NEW;
	displayState = DisplayState.EXPANDED;
	this.commandUuid = command.getCmdUid();
	this.udid = command.getUDID();
	this.operation = command.getOperation();
	this.generatedDate = command.getGeneratedDate();
	this.generatedTime = parseDate(this.generatedDate);
	parseJson(new JSONObject(command.getContent()));
    }

    public BaseNotification(Cursor dbCursor) throws JSONException, ParseException {
	readState = ReadState.NEW;
	displayState = DisplayState.EXPANDED;
	this.commandUuid = dbCursor.getString(DbUtils.getColumnIndex(dbCursor,
		"cmd_uid"));
	this.udid = dbCursor.getString(DbUtils.getColumnIndex(dbCursor,
		"udid"));
	this.operation = dbCursor.getString(DbUtils.getColumnIndex(dbCursor,
		"operation"));
	this.generatedDate = dbCursor.getString(DbUtils
		.getColumnIndex(dbCursor, "generated_date"));
	this.generatedTime = parseDate(this.generatedDate);
	ReadState resultNotificaionState = EnumUtils.getEnum(ReadState.class,
		dbCursor.getString(DbUtils.getColumnIndex(dbCursor, "result")));
	// EnumUtils.getEnum yields null for a missing or unknown name, so a bad stored value falls
	// back to NEW instead of failing.
	readState = (resultNotificaionState == null ? ReadState.NEW : resultNotificaionState);
	DisplayState displayNotificaionState = EnumUtils.getEnum(
		DisplayState.class, dbCursor.getString(DbUtils
				.getColumnIndex(dbCursor, "show_status")));
	displayState = (displayNotificaionState == null ? DisplayState.EXPANDED
		: displayNotificaionState);
	// The content column holds a subclass's toJson output, which its parseJson reads back here.
	parseJson(new JSONObject(dbCursor.getString(DbUtils.getColumnIndex(
			dbCursor, "content"))));
    }

    protected BaseNotification(Parcel in) {
	readState = ReadState.NEW;
	displayState = DisplayState.EXPANDED;
	this.operation = in.readString();
	this.commandUuid = in.readString();
	this.message = in.readString();
	this.generatedDate = in.readString();
	// The time comes from the parcel rather than being parsed again, and parseJson is not called
	// because subclasses read their own fields next.
	this.generatedTime = in.readLong();
	ReadState resultNotificaionState = EnumUtils.getEnum(ReadState.class,
		in.readString());
	readState = (resultNotificaionState == null ? ReadState.NEW : resultNotificaionState);
	this.udid = in.readString();
	DisplayState displayNotificaionState = EnumUtils.getEnum(
		DisplayState.class, in.readString());
	displayState = (displayNotificaionState == null ? DisplayState.EXPANDED
		: displayNotificaionState);
	this.pushNumbers = in.readString();

    }

    private static final String NOTIFICAIONT_CENTER = "Notification";

}
