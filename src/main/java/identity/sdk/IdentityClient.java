/*
 * Client contract for enrolling and unregistering a device user. Also manages the HTTP session:
 * reset clears it, refresh resets its state, and getCookie exposes its cookie.
 */
package identity.sdk;

import java.io.IOException;
import java.net.HttpCookie;

import org.json.JSONObject;

public interface IdentityClient {

  void reset();

  HttpCookie getCookie();

  void refresh();

  JSONObject enroll(String tenant, String userName, String password, String deviceType,
    EnrollmentListener listener)
    throws RegistrationRequiredException, EnrollmentException, SdkException, IOException;

  void unregister()
    throws NotRegisteredException, EnrollmentException, SdkException, IOException;
}
