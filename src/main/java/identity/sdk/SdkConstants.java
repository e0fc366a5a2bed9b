/*
 * Holds one public static tag string, "SC".
 */
package identity.sdk;

public class SdkConstants {

  public static String tag = new String("SC");

}
