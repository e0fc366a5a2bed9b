/*
 * A typed value pair; type selects how EmailPermissionConfig interprets value.
 */
package app.email;

public class PolicyItem {

    public int type;
    public String value;

    public PolicyItem() {
    }

    public PolicyItem(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
