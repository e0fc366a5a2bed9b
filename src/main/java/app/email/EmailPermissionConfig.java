/*
 * Turns a list of PolicyItem entries into email permission settings: addresses whose forwarding is
 * restricted, addresses whose HTML mail is restricted, and whether adding accounts is allowed. Its
 * applied state lives in the email-permission-changed flag of KnoxProviderUtils, read and written
 * inverted, rather than in the object.
 */
package app.email;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.log.IntBoolConverter;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

public class EmailPermissionConfig extends BaseConfig {

    private boolean allowAccountAddition = true;
    private List<String> forwardingAddresses;
    private List<String> htmlAddresses;

    public EmailPermissionConfig() {
        this.forwardingAddresses = new ArrayList();
        this.htmlAddresses = new ArrayList();
        this.allowAccountAddition = true;
    }

    @Override
    public boolean isApplied() {
        // XOR with true negates, so applied means the permission-changed flag is clear.
        return KnoxProviderUtils.isEmailPermissionPolicyChanged() ^ true;
    }

    @Override
    public void setApplied(boolean applied) {
        KnoxProviderUtils.setEmailPermissionPolicyChanged(applied ^ true);
    }

    public List<String> getForwardingAddresses() {
        return this.forwardingAddresses;
    }

    public List<String> getHtmlAddresses() {
        return this.htmlAddresses;
    }

    public boolean getAllowAccountAddition() {
        return allowAccountAddition;
    }

    /**
     * Items are read in order. Unknown types are ignored, duplicate addresses are kept, and the
     * last type 3 item wins. An empty list leaves both address lists empty and account addition
     * allowed.
     */
    public EmailPermissionConfig(List<PolicyItem> items) {
        this.forwardingAddresses = new ArrayList();
        this.htmlAddresses = new ArrayList();
        this.allowAccountAddition = true;
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            PolicyItem item = (PolicyItem)iterator.next();
            int type = item.type;
            // 1: forwarding address, 2: HTML address, 3: account addition flag
            if (type == 1) {
                this.forwardingAddresses.add(item.value);
            } else if (type == 2) {
                this.htmlAddresses.add(item.value);
            } else if (type == 3) {
                // A non-numeric value makes Integer.valueOf throw NumberFormatException out of
                // this constructor.
                this.allowAccountAddition = IntBoolConverter.toBoolean(Integer.valueOf(item.value));
            }
        }
    }
}
