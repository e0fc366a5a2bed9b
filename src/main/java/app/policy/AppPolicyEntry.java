package app.policy;

import android.annotation.SuppressLint;
import android.database.Cursor;

/**
 * One row of the Knox application policy (table knox_application, or the agent provider's
 * applications): the list it belongs to, the package or signature, and its status (1 = deleted).
 */
public class AppPolicyEntry {
    public int type;
    public String packageName;
    public int status;

    public AppPolicyEntry(int type, String packageName, int status) {
        this.type = type;
        this.packageName = packageName;
        this.status = status;
    }

    @SuppressLint("Range")
    public AppPolicyEntry(Cursor cursor) {
        this(cursor.getInt(cursor.getColumnIndex("policy_type")),
                cursor.getString(cursor.getColumnIndex("policy_value")),
                cursor.getInt(cursor.getColumnIndex("policy_status")));
    }
}
