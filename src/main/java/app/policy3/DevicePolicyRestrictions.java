package app.policy3;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import app.database.DBAdapter;
import app.log.LogUtil;
import app.security.AfwUtils;
import app.util.SimplePolicy;
import afw.restriction.AfwRestrictionManager;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;

import java.util.List;

/**
 * Native restriction settings backed by the platform DevicePolicyManager. The provider returns
 * these on devices that are not SAFE devices. Methods that only return false neither apply nor
 * read anything. Only the methods with other bodies act on the device or read stored policy.
 */
public final class DevicePolicyRestrictions implements RestrictionSettings{
    private Context context;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private static DevicePolicyRestrictions instance;
    
    /**
     * Resolves the application context, this app's device admin component and the
     * DevicePolicyManager once, and every later call reuses them.
     */
    private DevicePolicyRestrictions(){
        context = IdentityApplication.getInstance().getApplicationContext();
        adminComponent = new ComponentName(context, DAReceiver.class);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
    
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static DevicePolicyRestrictions getInstance(){
        if(instance == null){
            instance = new DevicePolicyRestrictions();
        }
        return instance;
    }
    
    @Override
    public boolean setRestriction01(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction02(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction03() {
        return false;
    }

    @Override
    public boolean isRestriction04() {
        return false;
    }

    @Override
    public boolean isRestriction05() {
        return false;
    }

    @Override
    public boolean setRestriction06(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction07(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction08() {
        return false;
    }

    @Override
    public boolean setRestriction09(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction10(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction11() {
        return false;
    }

    @Override
    public boolean isRestriction12() {
        return false;
    }

    @Override
    public boolean setRestriction13(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction14(boolean enableRestriction) {
        return false;
    }

    /**
     * Camera restriction. enableRestriction true means the camera is allowed, so the value is
     * negated for setCameraDisabled: true becomes disabled=false. Returns true only when the admin
     * is active. Otherwise nothing changes and false is returned.
     */
    @Override
    public boolean setRestriction15(boolean enableRestriction) {
        
        LogUtil.debug("RestrictionPolicyManagerNative", "setCameraState--Begin, enable=" + enableRestriction);
        boolean bRet = false;
        // setCameraDisabled throws a SecurityException for an inactive admin, so the call is made
        // only after this check.
        boolean adminActive = devicePolicyManager.isAdminActive(adminComponent);
        LogUtil.debug("RestrictionPolicyManagerNative", "adminActive=" + adminActive);
        if (adminActive) {
            devicePolicyManager.setCameraDisabled(adminComponent, !enableRestriction);
            bRet = true;
        }
        
        LogUtil.debug("RestrictionPolicyManagerNative", "setCameraState-->end, result=" + bRet);
        return bRet;
    }

    @Override
    public boolean setRestriction16(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction17(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction18() {
        return false;
    }

    @Override
    public boolean isRestriction19() {
        return false;
    }

    @Override
    public boolean setRestriction20(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction21() {
        return false;
    }

    @Override
    public boolean setRestriction22(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction23(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction24(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction25(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction26(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction27() {
        return false;
    }

    @Override
    public boolean setRestriction28(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction29(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction30() {
        return false;
    }

    @Override
    public boolean setRestriction31(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction32(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction33(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction34(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction35(boolean enableRestriction) {
        return false;
    }

    /**
     * Acts only when this app is device owner, and only through the controller registered under
     * the androidforwork restrictions name when that controller is an AfwRestrictionManager. The
     * flag is inverted before it is applied, so true passes false. Returns the controller's
     * result, otherwise false.
     */
    @Override
    public boolean setRestriction36(boolean enableRestriction) {
        if(AfwUtils.isDeviceOwner(context)){
            AbstractPolicyController pc=PolicyManagerHolder.getManager().getPolicyController("com.telravio.mobile.restrictions.androidforwork");
            if(pc!=null && pc instanceof AfwRestrictionManager)
            {
                AfwRestrictionManager pcAfw=(AfwRestrictionManager)pc;
                return pcAfw.applyPolicyValue(2103, !enableRestriction);
            }
        }
        return false;
    }

    @Override
    public boolean isRestriction37() {
        return false;
    }

    @Override
    public boolean setRestriction38(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction39(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction40() {
        return false;
    }

    @Override
    public boolean setRestriction41(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction42(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction43(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction44(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction45() {
        return false;
    }

    @Override
    public boolean isRestriction46() {
        return false;
    }

    @Override
    public boolean isRestriction47() {
        return false;
    }

    @Override
    public boolean setRestriction48(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction49(boolean enableRestriction) {
        return false;
    }

    /**
     * Works as a read: getPolicyValue calls it with false for camera key 21. The argument does not
     * affect the result, which comes from the stored value under key 21.
     */
    @Override
    public boolean setRestriction50(boolean enableRestriction) {
        // The stored value is cast to String, so any other stored type throws ClassCastException
        // here.
        String str = (String) DBAdapter.getInstance().getPolicyValues(2).get(21);
        // A missing or empty stored value counts as true.
        boolean enableRestriction2 = true;
        if (str != null && str.length() > 0) {
            // parseBoolean is true only for "true" in any letter case. For example, "TRUE" gives
            // true, while "1" or "yes" gives false.
            enableRestriction2 = Boolean.parseBoolean(str);
        }
        return enableRestriction2;
    }

    @Override
    public boolean isRestriction51() {
        return false;
    }

    @Override
    public boolean setRestriction52(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction53() {
        return false;
    }

    @Override
    public boolean setRestriction54(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction55() {
        return false;
    }

    @Override
    public boolean isRestriction56() {
        return false;
    }

    @Override
    public boolean isRestriction57() {
        return false;
    }

    @Override
    public boolean setRestriction58(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction59(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction60() {
        return false;
    }

    @Override
    public boolean setRestriction61(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction62() {
        return false;
    }

    @Override
    public boolean isRestriction63() {
        return false;
    }

    @Override
    public boolean setRestriction64(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction65() {
        return false;
    }

    @Override
    public boolean setRestriction66(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction67() {
        return false;
    }

    @Override
    public boolean setRestriction68(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction69(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction70() {
        return false;
    }

    @Override
    public boolean setRestriction71(boolean enableRestriction) {
        return false;
    }

    /**
     * Reads key 86, the AllowDeviceUnenroll key in RestrictionPolicyMap. With no stored entry the
     * default is true. Only the first entry of the list counts.
     */
    @Override
    public boolean isRestriction72() {
        List<SimplePolicy> list = DBAdapter.getInstance().getPolicies(2, 86);
        boolean enableRestriction = true;
        if (list != null && list.size() > 0) {
            // Boolean.valueOf gives false for null or any text other than "true" in any case.
            enableRestriction = Boolean.valueOf(list.get(0).policyValue).booleanValue();
        }
        // A device owner always gets false, whatever is stored.
        return enableRestriction && !AfwUtils.isDeviceOwner(context);
    }

    @Override
    public boolean isRestriction73() {
        return false;
    }

    @Override
    public boolean isRestriction74() {
        return false;
    }

    @Override
    public boolean setRestriction75(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction76() {
        return false;
    }

    @Override
    public boolean isRestriction77() {
        return false;
    }

    @Override
    public boolean setRestriction78(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction79(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction80() {
        return false;
    }

    /**
     * Applies nothing. Returns false only when this app is device owner and enableRestriction is
     * true. For example, device owner with true gives false, device owner with false gives true,
     * and a non-owner always gets true.
     */
    @Override
    public boolean setRestriction81(boolean enableRestriction) {
        if(!AfwUtils.isDeviceOwner(context)||!enableRestriction)
            return true;
        else
            return false;
    }

    @Override
    public boolean setRestriction82(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction83() {
        return false;
    }

    @Override
    public boolean setRestriction84(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction85(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction86(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction87() {
        return false;
    }

    @Override
    public boolean setRestriction88(boolean enableRestriction) {
        // The argument is only logged. Whether apps are reported is decided inside
        // RestrictionReporter.
        LogUtil.debug("RestrictionPolicyManagerNative", "setReportInstalledApps: " + enableRestriction);
        // reportInstalledApps always returns true, so this setter always reports success.
        return RestrictionReporter.reportInstalledApps();
    }

    @Override
    public boolean isRestriction89() {
        return false;
    }

    @Override
    public boolean setRestriction90(boolean enableRestriction) {
        return false;
    }

    /**
     * Reads key 53, the AllowFactoryReset key in RestrictionPolicyMap. It defaults to true when no
     * entry is stored, and only the first entry counts. Unlike isRestriction72, there is no
     * device-owner override.
     */
    @Override
    public boolean isRestriction91() {
        List<SimplePolicy> list = DBAdapter.getInstance().getPolicies(2, 53);
        boolean enableRestriction = true;
        if (list != null && list.size() > 0) {
            enableRestriction = Boolean.valueOf(list.get(0).policyValue).booleanValue();
        }
        return enableRestriction;
    }
    
    /**
     * Returns false for every key, including the ".*" that setPolicyValue passes.
     */
    @Override
    public boolean hasRestrictionForKey(String key) {        
        return false;
    }

    @Override
    public boolean setRestriction93(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction94(boolean enableRestriction) {
        return false;
    }
     
    @Override
    public boolean setRestriction95(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean isRestriction96() {
        return false;
    }

    @Override
    public boolean setRestriction97(boolean enableRestriction) {
        return false;
    }

    @Override
    public boolean setRestriction98(boolean enableRestriction) {
        return false;
    }
    
}
