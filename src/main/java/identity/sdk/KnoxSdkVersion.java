/*
 * Maps integer Knox API version codes to version name strings. fromCode fills a static HashMap
 * from values() on first use. It returns the matching name, or "KNOX_NOT_SUPPORTED" for any code
 * not declared, including null, because containsKey(null) finds no entry.
 */
package identity.sdk;

import java.util.HashMap;
import java.util.Map;

public enum KnoxSdkVersion {

  /**
   * Codes run from 6 to 30 without gaps, one per constant in declaration order. Each versionName
   * repeats its constant's name, so fromCode(9) returns "KNOX_ENTERPRISE_SDK_VERSION_1_1".
   */
  BASE(6,"BASE"),
  KNOX_ENTERPRISE_SDK_VERSION_1_0_1(7, "KNOX_ENTERPRISE_SDK_VERSION_1_0_1"),
  KNOX_ENTERPRISE_SDK_VERSION_1_0_2(8, "KNOX_ENTERPRISE_SDK_VERSION_1_0_2"),
  KNOX_ENTERPRISE_SDK_VERSION_1_1(9, "KNOX_ENTERPRISE_SDK_VERSION_1_1"),
  KNOX_ENTERPRISE_SDK_VERSION_1_2(10, "KNOX_ENTERPRISE_SDK_VERSION_1_2"),
  KNOX_ENTERPRISE_SDK_VERSION_2_0(11, "KNOX_ENTERPRISE_SDK_VERSION_2_0"),
  KNOX_ENTERPRISE_SDK_VERSION_2_1(12, "KNOX_ENTERPRISE_SDK_VERSION_2_1"),
  KNOX_ENTERPRISE_SDK_VERSION_2_2(13, "KNOX_ENTERPRISE_SDK_VERSION_2_2"),
  KNOX_ENTERPRISE_SDK_VERSION_2_3(14, "KNOX_ENTERPRISE_SDK_VERSION_2_3"),
  KNOX_ENTERPRISE_SDK_VERSION_2_4(15, "KNOX_ENTERPRISE_SDK_VERSION_2_4"),
  KNOX_ENTERPRISE_SDK_VERSION_2_4_1(16, "KNOX_ENTERPRISE_SDK_VERSION_2_4_1"),
  KNOX_ENTERPRISE_SDK_VERSION_2_5(17, "KNOX_ENTERPRISE_SDK_VERSION_2_5"),
  KNOX_ENTERPRISE_SDK_VERSION_2_5_1(18, "KNOX_ENTERPRISE_SDK_VERSION_2_5_1"),
  KNOX_ENTERPRISE_SDK_VERSION_2_6(19, "KNOX_ENTERPRISE_SDK_VERSION_2_6"),
  KNOX_ENTERPRISE_SDK_VERSION_2_7(20, "KNOX_ENTERPRISE_SDK_VERSION_2_7"),
  KNOX_ENTERPRISE_SDK_VERSION_2_7_1(21, "KNOX_ENTERPRISE_SDK_VERSION_2_7_1"),
  KNOX_ENTERPRISE_SDK_VERSION_2_8(22, "KNOX_ENTERPRISE_SDK_VERSION_2_8"),
  KNOX_ENTERPRISE_SDK_VERSION_2_9(23, "KNOX_ENTERPRISE_SDK_VERSION_2_9"),
  KNOX_ENTERPRISE_SDK_VERSION_3_0(24, "KNOX_ENTERPRISE_SDK_VERSION_3_0"),
  KNOX_ENTERPRISE_SDK_VERSION_3_1(25, "KNOX_ENTERPRISE_SDK_VERSION_3_1"),
  KNOX_ENTERPRISE_SDK_VERSION_3_2(26, "KNOX_ENTERPRISE_SDK_VERSION_3_2"),
  KNOX_ENTERPRISE_SDK_VERSION_3_2_1(27, "KNOX_ENTERPRISE_SDK_VERSION_3_2_1"),
  KNOX_ENTERPRISE_SDK_VERSION_3_3(28, "KNOX_ENTERPRISE_SDK_VERSION_3_3"),
  KNOX_ENTERPRISE_SDK_VERSION_3_4(29, "KNOX_ENTERPRISE_SDK_VERSION_3_4"),
  KNOX_ENTERPRISE_SDK_VERSION_3_4_1(30, "KNOX_ENTERPRISE_SDK_VERSION_3_4_1");

  /**
   * Lookup key for fromCode; codes are unique, so no constant overwrites another in the map.
   */
  private final Integer code;
  private final String versionName;
  /**
   * Stays null until the first fromCode call builds it.
   */
  private static Map<Integer, KnoxSdkVersion> codeLookup;

  KnoxSdkVersion(Integer v, String name) {
    code = v;
    versionName = name;
  }

  /**
   * Returns the result via the code passed in
   * @param code   {@link Integer} the Knox API versionCode
   * @return VersionName {@link String} the Knox API version Name String
   */
  public static String fromCode(Integer code) {
    if (null == codeLookup) {
      buildLookup();
    }
    if (codeLookup.containsKey(code)) {
      return codeLookup.get(code).getVersionName();
    }
    return "KNOX_NOT_SUPPORTED";
  }

  /**
   * Creates a fresh map and puts each constant under its code.
   */
  private static void buildLookup() {
    codeLookup = new HashMap<Integer, KnoxSdkVersion>();
    for (KnoxSdkVersion ksv : KnoxSdkVersion.values()) {
      codeLookup.put(ksv.code, ksv);
    }
  }

  public String getVersionName() {
    return versionName;
  }
}
