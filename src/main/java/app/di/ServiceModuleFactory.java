/*
 * Provides IdentityApi objects through the javax.inject Provider interface: each get() asks
 * contextProvider for a Context and passes it, with the module, to the static provideService,
 * which calls ServiceModule.createService. The result goes through Dagger's
 * Preconditions.checkNotNull, so a null service throws a NullPointerException with the shown
 * message instead of reaching the caller.
 */
package app.di;

import android.content.Context;

import app.api.IdentityApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModuleFactory implements Provider<IdentityApi> {
	private final Provider<Context> contextProvider;

	private final ServiceModule module;

	public ServiceModuleFactory(
			ServiceModule module,
			Provider<Context> contextProvider) {
		this.module = module;
		this.contextProvider = contextProvider;
	}

	@Override
	public IdentityApi get() {
		return provideService(module, contextProvider.get());
	}

	public static ServiceModuleFactory create(
			ServiceModule module,
			Provider<Context> contextProvider) {
		return new ServiceModuleFactory(module, contextProvider);
	}

	/**
	 * Proxies {@link ServiceModule#createService(Context)}.
	 */
	public static IdentityApi provideService(
			ServiceModule instance,
			Context context) {
		return Preconditions.checkNotNull(
				instance.createService(context),
				"Cannot return null from a non-@Nullable @Provides method");
	}
}
