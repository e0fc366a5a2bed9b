/*
 * Holds a list of EmailAccountData. Its applied state is not stored in the object but in the
 * email-account-policy-changed flag of KnoxProviderUtils, which it reads and writes inverted.
 */
package app.email;

import java.util.ArrayList;
import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

public class EmailAccountListConfig extends BaseConfig {

    private List<EmailAccountData> accounts = new ArrayList();

    public EmailAccountListConfig() {
    }

    @Override
    public boolean isApplied() {
        // Applied means the changed flag is clear, so setApplied(true) clears it.
        return !KnoxProviderUtils.isEmailAccountPolicyChanged();
    }

    @Override
    public void setApplied(boolean applied) {
        KnoxProviderUtils.setEmailAccountPolicyChanged(!applied);
    }

    public List<EmailAccountData> getAccounts() {
        return this.accounts;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show through
     * getAccounts.
     */
    public EmailAccountListConfig(List<EmailAccountData> accounts) {
        new ArrayList();
        this.accounts = accounts;
    }
}
