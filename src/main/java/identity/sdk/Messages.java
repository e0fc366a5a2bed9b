/*
 * Loads user-facing error texts once, when the class is initialized, from "/message.properties" on
 * the classpath. If the resource is missing or fails to load, the properties stay empty and every
 * getter returns "".
 */
package identity.sdk;

import java.io.InputStream;
import java.util.Properties;

import app.log.LogUtil;
import app.security.StreamUtils;

public final class Messages {
  private static Properties messages = new Properties();

  static {
    InputStream is = null;
    try {
      is = Messages.class.getResourceAsStream("/message.properties");
      if (null != is) {
        messages.load(is);
      }
    } catch (Exception e) {
      // Load errors are only logged, so class initialization never fails here.
      LogUtil.errorWithCause("Res", e.getMessage() == null ? "" : e.getMessage(), e);
    } finally {
      StreamUtils.closeQuietly(is);
    }
  }

  private Messages() {}

  public static String getCantRegisterError() {
    return lookup("error.cant_register_sdk");
  }

  public static String getUnknownError() {
    return lookup("error.unknown");
  }

  /**
   * Missing keys give "" instead of null, so callers can concatenate the result or use it as an
   * exception message.
   */
  private static String lookup(String key) {
    String result = messages.getProperty(key);
    return result == null ? "" : result;
  }

  public static String getParsingJsonError() {
    return lookup("error.parsing_json");
  }

  public static String getUserNotRegisteredError() {
    return lookup("error.user_not_register");
  }
}
