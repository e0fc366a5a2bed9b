/*
 * An IOException subtype that carries only the given message.
 */
package app.identity.http;

import java.io.IOException;

public class IdentityException extends IOException {

    public IdentityException(String message) {
        super(message);
    }
}
