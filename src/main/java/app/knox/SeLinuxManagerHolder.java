/*
 * Lazily builds one ContainerManagerBase, choosing the controller by Knox API level: 24 or above,
 * 11 or above, or older.
 */
package app.knox;

import app.knox5.KnoxApiLevel;

public class SeLinuxManagerHolder {
    private static ContainerManagerBase instance = null; 
    
    /**
     * Synchronized so concurrent first calls create only one instance; later calls return that
     * same instance.
     */
    public static synchronized ContainerManagerBase getInstance() {
        if(instance == null) {
            if(KnoxApiLevel.isApiLevelAtLeast24())
                instance = new LegacyKnoxContainerController();
            else {
                if (KnoxApiLevel.isApiLevelAtLeast11()) {
                    instance = new KnoxConfigCloningController();
                } else {
                    instance = new Knox1ContainerController();
                }
            }
        }
        return instance;
    }
}
