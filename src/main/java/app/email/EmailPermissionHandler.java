package app.email;

import app.knox.KnoxContainerController2;

/**
 * Account sync that works through DirectEmailAccountPolicy on the given controller.
 */
public final class EmailPermissionHandler extends EmailAccountSync<KnoxContainerController2> {

    public EmailPermissionHandler(KnoxContainerController2 controller) {
        super(controller);
    }

    @Override
    protected EmailAccountOperations createPolicy() {
        return new DirectEmailAccountPolicy(getController());
    }
}
