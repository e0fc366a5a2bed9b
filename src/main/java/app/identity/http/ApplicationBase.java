/*
 * Exception type whose protected constructor passes null to ValidationException.
 */
package app.identity.http;

import identity.sdk.ValidationException;

public class ApplicationBase extends ValidationException {

    protected ApplicationBase() {
        super(null);
    }
}
