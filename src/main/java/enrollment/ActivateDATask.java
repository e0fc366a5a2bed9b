/*
 * Enrollment workflow task that opens the device admin activation screen, but only when the app
 * acts as MDM and the AFW policy is off; otherwise it reports the step as skipped.
 */
package enrollment;

import android.content.Context;
import android.content.Intent;

import app.eventtask.AbstractEventTask;
import app.log.LogUtil;
import app.security.AfwUtils;
import app.security.MdmState;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.SamsungAgentActivity;

/**
 * Launches the device admin activation screen when MDM is enabled outside of AFW policy mode
 */
public class ActivateDATask extends AbstractEventTask {
	
    private String tag = ActivateDATask.class.getSimpleName();
    
    public  ActivateDATask(){
        super("activate-da");
    }
    
    @Override
    public int runTask() {
        LogUtil.info(tag, "executeWaitTask");
        Context context = IdentityApplication.getInstance();
        // The result codes are the flow's branch keys: 0 starts the activity and leads on to ELM
        // activation, while 3 goes straight to enrollment completion.
        if(MdmState.isAppAsMdm() && !AfwUtils.isAfwPolicyEnabled(context)){
            LogUtil.info(tag, "Activate DA");
            Intent dialog_da = new Intent(context, SamsungAgentActivity.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            dialog_da.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialog_da);
        }else{
            // skipped
            return 3;
        }
        return 0;            
    }
}
