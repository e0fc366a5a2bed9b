/*
 * Binds the email account sync to a KnoxConfigCloningController, building a new
 * Knox2EmailAccountPolicy from it on each createPolicy call.
 */
package app.email;

import app.knox.KnoxConfigCloningController;

public final class Knox2EmailAccountSync extends EmailAccountSync<KnoxConfigCloningController> {
    public Knox2EmailAccountSync(KnoxConfigCloningController container) {
        super(container);
    }

    @Override
    protected EmailAccountOperations createPolicy() {
        return new Knox2EmailAccountPolicy(getController());
    }
}
