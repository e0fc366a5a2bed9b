/*
 * Carries the command list a handler loaded and answers the applied checks against the provider's
 * command store.
 */
package app.knox3;

import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;
import app.log.LogUtil;

public class KnoxCommandPolicy extends BaseConfig {

    private static final String TAG = "KnoxCommandPolicy";

    @Override
    public boolean isApplied() {
        // No commands, we can skip applying policy
        long count = KnoxProviderUtils.getCommandCount();
        LogUtil.debug(TAG, "Pending commands:" + count);
        return count == 0;
    }

    @Override
    public void setApplied(boolean configOnly) {
        // setCommands must have run first, since this clears the held list before deleting every
        // stored command.
        commands.clear();
        KnoxProviderUtils.deleteAllCommands();
    }

    private List<KnoxCommand> commands;

    public List<KnoxCommand> getCommands() {
        return commands;
    }

    public void setCommands(List<KnoxCommand> commands) {
        this.commands = commands;
    }


}
