/*
 * Specializes EmailAccountSync for a Knox1ContainerController; createPolicy returns a new
 * DirectEmailAccountPolicy wrapping that same controller on each call.
 */
package app.email;

import app.knox.Knox1ContainerController;

public final class EmailPermissionHandler extends EmailAccountSync<Knox1ContainerController> {

    public EmailPermissionHandler(Knox1ContainerController controller) {
        super(controller);
    }

    @Override
    protected EmailAccountOperations createPolicy() {
        return new DirectEmailAccountPolicy(getController());
    }
}
