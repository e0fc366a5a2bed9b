/*
 * A callback that returns a value and may throw validation, ApplicationBase, I/O or JSON parsing
 * exceptions.
 */
package app.task;

import java.io.IOException;

import app.identity.http.ApplicationBase;

import identity.sdk.ValidationException;

import org.json.JSONException;

public interface JsonThrowingCallable<T> {

    T call() throws ValidationException, ApplicationBase, IOException, JSONException;

}
