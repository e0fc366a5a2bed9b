/*
 * Models a confirmation dialog: its text, its title and optional UI data holding start and end
 * times, an assignment type and a read-only flag. It is built inside the package from a JSON
 * string and can be turned back into the same JSON shape with toJson. It can also be passed
 * between components as a Parcelable whose nested UI data is parceled as its own object. Equality
 * compares every field by value, with null matching null.
 */
package notification;

import android.os.Parcel;
import android.os.Parcelable;

import app.log.LogUtil;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A confirmation dialog.
 */
public class ConfirmationDialog implements Parcelable
{
    private String dialogText;
    private String dialogTitle;
    /**
     * Null when the JSON has no ConfirmationDialogUiData object or the string could not be parsed.
     */
    private ConfirmationDialogUiData uiData;

    /**
     * @return The message that will be displayed inside the dialog.
     */
    public String getDialogText()
    {
        return dialogText;
    }

    /**
     * @return Additional, non-message data contained in this dialog.
     */
    public ConfirmationDialogUiData getUiData()
    {
        return uiData;
    }

    /**
     * Produces the same keys that the package constructor reads, so its string form can be fed
     * back to that constructor.
     */
    public JSONObject toJson()
            throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("ConfirmationDialogText", dialogText);
        json.put("ConfirmationDialogTitle", dialogTitle);
        // The key is left out when there is no UI data, and the constructor reads that back as
        // null.
        if (uiData != null)
        {
            json.put("ConfirmationDialogUiData", uiData.toJson());
        }
        return json;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean equals = false;
        if (obj instanceof ConfirmationDialog)
        {
            ConfirmationDialog theOtherConfirmationDialog = (ConfirmationDialog) obj;
            if (ObjectUtils.equals(uiData, theOtherConfirmationDialog.uiData)
                    && StringUtils.equals(dialogTitle, theOtherConfirmationDialog.dialogTitle)
                    && StringUtils.equals(dialogText, theOtherConfirmationDialog.dialogText))
            {
                equals = true;
            }
        }
        return equals;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(dialogText);
        dest.writeString(dialogTitle);
        // Written as a nested parcelable so a null value survives; the Parcel constructor must
        // read it in this same position with the matching class loader.
        dest.writeParcelable(uiData, flags);
    }

    /* package */ ConfirmationDialog(String configData)
    {
        try
        {
            // Only this line can throw here; on a malformed string the catch logs the error and
            // every field stays null.
            JSONObject json = new JSONObject(configData);
            // Missing keys become empty strings rather than null.
            dialogText = json.optString("ConfirmationDialogText");
            dialogTitle = json.optString("ConfirmationDialogTitle");
            JSONObject uiDataJson = json.optJSONObject("ConfirmationDialogUiData");
            if (uiDataJson != null)
            {
                uiData = new ConfirmationDialogUiData(uiDataJson);
            }
        }
        catch (JSONException e)
        {
            LogUtil.errorException(logTag, e);
        }
    }

    public static final Parcelable.Creator<ConfirmationDialog> CREATOR = new Creator<ConfirmationDialog>()
    {
        @Override
        public ConfirmationDialog createFromParcel(Parcel source)
        {
            return new ConfirmationDialog(source);
        }

        @Override
        public ConfirmationDialog[] newArray(int size)
        {
            return new ConfirmationDialog[size];
        }
    };

    /**
     * Reads in the order writeToParcel wrote: text, title, then UI data.
     */
    private ConfirmationDialog(Parcel in)
    {
        dialogText = in.readString();
        dialogTitle = in.readString();
        uiData = in.readParcelable(ConfirmationDialogUiData.class.getClassLoader());
    }

    /**
     * Contains data used to populate UI components with the given times and flags.
     */
    public static class ConfirmationDialogUiData implements Parcelable
    {
        private AssignmentType assignmentType;
        private String startTime;
        private String endTime;
        private boolean readOnly;

        /* package */ ConfirmationDialogUiData(JSONObject json)
        {
            // Lower-casing with the root locale lets "WINDOW" or "Perm" match the lowercase
            // constants whatever the device language; a missing key gives an empty string and so
            // unknown.
            assignmentType = parseAssignmentType(json.optString("AssignmentType").toLowerCase(Locale.ROOT));
            startTime = json.optString("StartTime");
            endTime = json.optString("EndTime");
            // ReadOnly defaults to false when absent.
            readOnly = json.optBoolean("ReadOnly", false);
        }

        private AssignmentType parseAssignmentType(String assignmentType)
        {
            // isValidEnum is checked first so an unrecognised name maps to unknown instead of
            // null.
            if (EnumUtils.isValidEnum(AssignmentType.class, assignmentType))
            {
                return EnumUtils.getEnum(AssignmentType.class, assignmentType);
            }
            return AssignmentType.unknown;
        }

        /**
         * The type of assignment sent with this request (window or permanent).
         */
        public AssignmentType getAssignmentType()
        {
            return assignmentType;
        }

        /**
         * The requested end time.
         */
        public String getEndTime()
        {
            return endTime;
        }

        /* package */ JSONObject toJson()
                throws JSONException
        {
            JSONObject json = new JSONObject();
            // name() writes the lowercase constant, which the JSON constructor accepts back.
            json.put("AssignmentType", assignmentType.name());
            json.put("StartTime", startTime);
            json.put("EndTime", endTime);
            json.put("ReadOnly", readOnly);
            return json;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The requested start time.
         */
        public String getStartTime()
        {
            return startTime;
        }

        @Override
        public boolean equals(Object obj)
        {
            boolean equals = false;
            if (obj instanceof ConfirmationDialogUiData)
            {
                ConfirmationDialogUiData theOtherUiData = (ConfirmationDialogUiData) obj;
                // Assignment types are enum constants, so a reference comparison is enough.
                if (assignmentType == theOtherUiData.assignmentType
                        && StringUtils.equals(startTime, theOtherUiData.startTime)
                        && StringUtils.equals(endTime, theOtherUiData.endTime)
                        && readOnly == theOtherUiData.readOnly)
                {
                    equals = true;
                }
            }
            return equals;
        }

        /**
         * Whether the assignment is read-only.
         */
        public boolean isReadOnly()
        {
            return readOnly;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Stored as the ordinal, with -1 for null, so the constant order window, perm, unknown
            // must match on the reading side.
            dest.writeInt(assignmentType == null ? -1 : assignmentType.ordinal());
            dest.writeString(startTime);
            dest.writeString(endTime);
            // Parcel has no boolean write here, so the flag goes out as a byte, 1 for true and 0
            // for false.
            dest.writeByte(readOnly ? (byte) 1 : (byte) 0);
        }

        protected ConfirmationDialogUiData(Parcel in)
        {
            int tmpAssignmentType = in.readInt();
            // -1 restores null; any other value indexes values(), so 0 is window, 1 is perm and 2
            // is unknown.
            assignmentType = tmpAssignmentType == -1 ? null : AssignmentType.values()[tmpAssignmentType];
            startTime = in.readString();
            endTime = in.readString();
            readOnly = in.readByte() != 0;
        }

        public static final Parcelable.Creator<ConfirmationDialogUiData> CREATOR =
                new Creator<ConfirmationDialogUiData>()
                {
                    @Override
                    public ConfirmationDialogUiData createFromParcel(Parcel source)
                    {
                        return new ConfirmationDialogUiData(source);
                    }

                    @Override
                    public ConfirmationDialogUiData[] newArray(int size)
                    {
                        return new ConfirmationDialogUiData[size];
                    }
                };

        /**
         * An enum to specify assignment type.
         */
        public enum AssignmentType
        {
            window,
            perm,
            unknown
        }
    }

    private static final String logTag = "g";
}
