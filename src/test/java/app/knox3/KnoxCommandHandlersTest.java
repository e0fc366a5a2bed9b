package app.knox3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;

import app.database.DBAdapter;
import app.knox.SeLinuxManagerHolder;
import app.knox.aidl.KnoxAgentService;
import app.auditlog.AuditLogController;
import app.knox5.KnoxApiLevel;
import app.policy7.KnoxCommandManager;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.agent.samsung.SAFEAgentService;
import com.telravio.directcontrol.db.KnoxProvider;
import knox.provider.KnoxProviderUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Container commands that the MDM side queues run when the agent's Knox binder is asked to apply what is pending:
 * through the older controller chain (Knox API level 24 and up) and through Knox1ContainerController (below 11).
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxCommandHandlersTest {
    private KnoxAgentService knox;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        SamsungAgentManager.getInstance();
        Intent bind = new Intent("com.telravio.agent.samsung.action.BIND_KNOX_SERVICE");
        knox = KnoxAgentService.Stub.asInterface(Robolectric.buildService(SAFEAgentService.class, bind).create().get().onBind(bind));
    }

    @After
    public void forget() throws Exception {
        setStatic(KnoxApiLevel.class, "cachedApiLevel", -1);
        setStatic(SeLinuxManagerHolder.class, "instance", null);
        // the agent manager holds this test's application (the audit log's directory)
        setStatic(SamsungAgentManager.class, "instance", null);
        for (int id : KnoxContainerManager.getContainers()) {
            KnoxContainerManager.removeContainer(id);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Queues a lock then an unlock as the MDM side does and asks the agent to apply them; the container's status after
     *  each. */
    private int[] lockThenUnlock() throws Exception {
        int container = KnoxContainerManager.createContainer("knox-b2b");
        DBAdapter.getInstance().insertKnoxCommand(1);
        knox.getStatus();
        int locked = KnoxContainerManager.get(container).getStatus();
        DBAdapter.getInstance().insertKnoxCommand(2);
        knox.getStatus();
        return new int[] {locked, KnoxContainerManager.get(container).getStatus(), KnoxProviderUtils.getCommandCount()};
    }

    @Test
    public void olderChainLocksAndUnlocksTheContainer() throws Exception {
        assertEquals("[95, 91, 0]", Arrays.toString(lockThenUnlock()));
    }

    @Test
    public void knox2ControllerLocksAndUnlocksTheContainer() throws Exception {
        setStatic(KnoxApiLevel.class, "cachedApiLevel", 10);
        assertEquals("[95, 91, 0]", Arrays.toString(lockThenUnlock()));
    }

    @Test
    public void auditLogDumpIsWrittenAndQueuedForUpload() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        KnoxContainerManager.createContainer("knox-b2b");
        // the audit log profile switched on, and a dump asked for with its upload settings
        ContentValues row = new ContentValues();
        row.put("profiletype", 22);
        row.put("policykey", 5501);
        row.put("policyvalue", "true");
        DBAdapter.getInstance().insertAll("profile", Collections.singletonList(row));
        PrefUtils.setBoolean("KNOX_AUDITLOG_POLICY_CHANGED", true);
        DBAdapter.getInstance().insertKnoxCommand(42);
        long asked = KnoxProviderUtils.getCommands().get(0).time;
        AuditLogController.getInstance().saveLogMetadata(String.valueOf(asked), "admin@example.com", false);

        knox.getStatus();
        ShadowLooper.idleMainLooper();
        String name = "AuditLogs-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(asked));
        assertTrue(new File(context.getFilesDir(), "TelravioAuditLog/" + name).length() > 0);
        assertEquals(0, KnoxProviderUtils.getCommandCount());
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals("com.telravio.directcontrol.LogUploadService", jobs.get(jobs.size() - 1).getService().getClassName());
    }

    @Test
    public void withoutAContainerTheCommandWaits() throws Exception {
        DBAdapter.getInstance().insertKnoxCommand(1);
        knox.getStatus();
        assertEquals(1, KnoxProviderUtils.getCommandCount());
    }

    @Test
    public void containerAppIsUninstalledThenInstalledFromTheDevicesPackageFile() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new android.content.pm.ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.sourceDir = new File(context.getFilesDir(), "notes.apk").getPath();
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).installPackage(notes);
        int container = KnoxContainerManager.createContainer("knox-b2b");
        KnoxCommandManager.getInstance().sendDeviceCommand("com.example.notes");
        knox.getStatus();
        assertEquals(1, (int) DBAdapter.getInstance().getKnoxStatusMap("").get("knox_uninstall_app"));
        assertFalse(KnoxContainerManager.get(container).getApplicationPolicy().isApplicationInstalled("com.example.notes"));

        // as AppLockUtils queues it: the package file of the device's app, to be installed in the container
        String source = context.getPackageManager().getApplicationInfo("com.example.notes", 0).sourceDir;
        KnoxCommandManager.getInstance().sendCommandWithIdAndExtra(source, 503, "com.example.notes");
        knox.getStatus();
        assertTrue(KnoxContainerManager.get(container).getApplicationPolicy().isApplicationInstalled("com.example.notes"));
    }
}
