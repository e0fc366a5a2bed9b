/*
 * Passes APN requests (update, create, delete, set preferred, read preferred) to the AgentService
 * that SamsungAgentManager holds, through a lazily created singleton that implements ApnBridge.
 * Each method looks the service up again and returns its answer unchanged. When the service is
 * null or the remote call throws RemoteException, it logs under the "ApnManagerSAFE" tag and
 * returns a fallback: false for the boolean calls, -1 for create and null for the read.
 */
package apn.proxy;

import android.os.RemoteException;

import app.knox.aidl.AgentService;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;

public final class ApnServiceProxy implements ApnBridge {
    /**
     * Created on the first getInstance call and then reused; the proxy holds no other state.
     */
    private static ApnServiceProxy service;

    private ApnServiceProxy() {
    }

    /**
     * Fetched on every call rather than cached, so a service that becomes available after the
     * proxy is created is used by the next request.
     */
    private AgentService getService() {
        return SamsungAgentManager.getInstance().getAgentService();
    }

    public static ApnServiceProxy getInstance() {
        if (service == null) {
            service = new ApnServiceProxy();
        }
        return service;
    }

    @Override
    public boolean updateApnJson(String apnToUpdate) {
        AgentService agentService = getService();
        if (agentService != null) {
            try {
                return agentService.updateApnSettings(apnToUpdate);
            } catch (RemoteException e) {
                LogUtil.error("ApnManagerSAFE", "Exception: " + e);
            }
        } else {
            LogUtil.error("ApnManagerSAFE", "mAgentService is null");
        }
        return false;
    }

    @Override
    public boolean setDefaultApnId(long apnId) {
        AgentService agentService = getService();
        if (agentService != null) {
            try {
                return agentService.setPreferredApn(apnId);
            } catch (RemoteException e) {
                LogUtil.error("ApnManagerSAFE", "Exception: " + e);
            }
        } else {
            LogUtil.error("ApnManagerSAFE", "mAgentService is null");
        }
        return false;
    }

    @Override
    public long createApnJson(final String apn) {
        AgentService agentService = getService();
        if (agentService != null) {
            try {
                return agentService.createApnSettings(apn);
            } catch (RemoteException e) {
                LogUtil.error("ApnManagerSAFE", "Exception: " + e);
            }
        } else {
            LogUtil.error("ApnManagerSAFE", "mAgentService is null");
        }
        // -1 is returned both when the service is missing and when the remote call fails, so
        // callers see one failure value for either case.
        return -1;
    }

    @Override
    public boolean deleteApn(long apnId) {
        AgentService agentService = getService();
        if (agentService != null) {
            try {
                return agentService.deleteApn(apnId);
            } catch (RemoteException e) {
                LogUtil.error("ApnManagerSAFE", "Exception: " + e);
            }
        } else {
            LogUtil.error("ApnManagerSAFE", "mAgentService is null");
        }
        return false;
    }

    @Override
    public String getUserDefaultApnJson() {
        AgentService agentService = getService();
        if (agentService != null) {
            try {
                return agentService.getPreferredApnSettings();
            } catch (RemoteException e) {
                LogUtil.error("ApnManagerSAFE", "Exception: " + e);
            }
        } else {
            LogUtil.error("ApnManagerSAFE", "mAgentService is null");
        }

        // null here covers both a missing service and a failed remote call.
        return null;
    }
}
