/*
 * Holds the Context passed at construction and hands it out unchanged.
 */
package app.di2;

import android.content.Context;

public class ContextModule {

    Context context;

    public Context getContext() {
        return context;
    }

    public ContextModule(Context context) {
        this.context = context;
    }
}
