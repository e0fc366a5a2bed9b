/*
 * The same as JsonThrowingCallable, but without JSONException in the throws clause.
 */
package app.task;

import java.io.IOException;

import app.identity.http.ApplicationBase;

import identity.sdk.ValidationException;

public interface ThrowingCallable<T> {

    T call() throws ValidationException, ApplicationBase, IOException;

}
