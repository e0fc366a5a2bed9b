package com.telravio.directcontrol.command.payload;

/**
 * Values of the "com.telravio.client.restrictions" payload; the constant names are the values the
 * server sends and the ones stored in preferences.
 */
public final class ClientRestriction {

    private ClientRestriction() {
    }

    /**
     * "AdminLocationTracking".
     */
    public enum AdminLocationTracking {
        force,
        opt_in,
        disable
    }

    /**
     * "DisableUnreachableClient" / "DisableAction".
     */
    public enum UnreachableAction {
        adminLock,
        unenroll
    }
}
