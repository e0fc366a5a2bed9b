/*
 * Starts MdmRetrieveService as a job with an unenrollment flag and returns 0 at once, without
 * waiting for the service to do the work.
 */
package enrollment;

import android.content.Intent;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.MdmRetrieveService;

import app.eventtask.BoundEventTask;
import identity.sdk.ServiceIdRegistry;

public class UnenrollmentTask extends BoundEventTask {

    @Override
    public int waitForEvent() {
        IdentityApplication context = IdentityApplication.getInstance();
        Intent mdmRetrieve = new Intent(context, MdmRetrieveService.class);
        mdmRetrieve.putExtra("unenrollment", true);
        // The job id comes from the registry keyed by the service's simple class name, so the
        // registry must hold an entry for that name.
        int app_id = ServiceIdRegistry.serviceIds.get(MdmRetrieveService.class.getSimpleName());
        BaseJobService.startService(context, MdmRetrieveService.class, app_id, mdmRetrieve);
        return 0;
    }

}
