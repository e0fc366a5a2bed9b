/*
 * Maps service class names to fixed integer IDs in a public static HashMap, filled once when the
 * class loads. Its 22 entries use unique IDs from 1000 to 1022, and 1015 is not assigned.
 */
package identity.sdk;

import java.util.HashMap;

public class ServiceIdRegistry {

  /**
   * Callers read this map directly by service name; get returns null for any name not listed.
   */
  public static final HashMap<String, Integer> serviceIds = new HashMap<String, Integer>();

  static {
    serviceIds.put("AfwService", Integer.valueOf(1000));
    serviceIds.put("AppsUpdateService", Integer.valueOf(1001));
    serviceIds.put("AuthenticationService", Integer.valueOf(1002));
    serviceIds.put("ClientCommandService", Integer.valueOf(1003));
    serviceIds.put("CustomSchemeService", Integer.valueOf(1004));
    serviceIds.put("DeviceKioskService", Integer.valueOf(1005));
    serviceIds.put("DownloadService", Integer.valueOf(1006));
    serviceIds.put("EnrollmentAnnouncementService", Integer.valueOf(1007));
    serviceIds.put("ExchangeService", Integer.valueOf(1008));
    serviceIds.put("GenericBackgroundService", Integer.valueOf(1009));
    serviceIds.put("LoginService", Integer.valueOf(1011));
    serviceIds.put("LogoutService", Integer.valueOf(1012));
    // Insertion order differs from ID order here and for the Knox entries below: LogUploadService
    // gets 1010 while LoginService gets 1011, and KnoxLicenseHandlingService gets 1020 after 1018
    // and 1019.
    serviceIds.put("LogUploadService", Integer.valueOf(1010));
    serviceIds.put("MCMLocalAuthService", Integer.valueOf(1013));
    serviceIds.put("MdmRetrieveService", Integer.valueOf(1014));
    serviceIds.put("MfaNotificationService", Integer.valueOf(1016));
    serviceIds.put("OnBootService", Integer.valueOf(1017));
    serviceIds.put("KnoxLicenseHandlingService", Integer.valueOf(1020));
    serviceIds.put("KnoxIntentService", Integer.valueOf(1018));
    serviceIds.put("Knox2IntentService", Integer.valueOf(1019));
    serviceIds.put("ReportingService", Integer.valueOf(1021));
    serviceIds.put("SelfUpdateService", Integer.valueOf(1022));
  }
}
