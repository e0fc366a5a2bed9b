/*
 * Hands out one shared IdentityApi, built on first use as a ServerApiClient over an
 * EnvironmentConfig for the given context; later calls return that same object and ignore their
 * context.
 */
package app.api;

import android.content.Context;

import app.server.ServerApiClient;

public final class ApiProvider {
    private static IdentityApi instance;

    public static synchronized IdentityApi getInstance(Context context) {
        IdentityApi api;
        synchronized (ApiProvider.class) {
            // A null context is rejected on every call, even after the shared instance exists.
            if (context != null) {
                if (instance == null) {
                    instance = new ServerApiClient(new EnvironmentConfig(context));
                }
                api = instance;
            } else {
                throw new RuntimeException("Context must not be null");
            }
        }
        return api;
    }
}
