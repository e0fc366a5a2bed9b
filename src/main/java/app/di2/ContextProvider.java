/*
 * Supplies the Context held by a ContextModule; get and the static provideContext share one path.
 */
package app.di2;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class ContextProvider implements Provider<Context> {
  private final ContextModule module;

  public ContextProvider(ContextModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  public static ContextProvider create(ContextModule module) {
    return new ContextProvider(module);
  }

  public static Context provideContext(ContextModule instance) {
    // A null context in the module throws NullPointerException here rather than being returned.
    return Preconditions.checkNotNull(instance.getContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
