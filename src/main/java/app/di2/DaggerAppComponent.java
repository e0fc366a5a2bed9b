/*
 * Wires the app component by hand: the Builder takes a required ContextModule and adds default
 * config and service modules, and the constructor links providers so device info and the identity
 * service each come from one shared instance. Callers must pass a module before build.
 */
package app.di2;

import android.content.Context;

import javax.inject.Provider;

import app.api.IdentityApi;
import app.di.ServiceModule;
import app.di.ServiceModuleFactory;
import device.info.DeviceInfo;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

public final class DaggerAppComponent implements AppComponent {
  private final ContextModule module;

  private Provider<Context> contextProvider;

  private Provider<DeviceInfo> configProvider;

  private Provider<IdentityApi> serviceProvider;

  private DaggerAppComponent(
      ContextModule module,
      ConfigModule configModule,
      ServiceModule serviceModule) {

    this.module = module;
    initialize(module, configModule, serviceModule);

  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(
      final ContextModule module, final ConfigModule configModule, final ServiceModule serviceModule) {
    // Created first because both cached providers below take it as input; swapping the order would
    // hand them a null provider.
    this.contextProvider = ContextProvider.create(module);
    // DoubleCheck builds DeviceInfo and IdentityApi once, on first get, and then shares them;
    // the context is not cached.
    this.configProvider = DoubleCheck.provider(ConfigProvider.create(configModule, contextProvider));
    this.serviceProvider =
        DoubleCheck.provider(ServiceModuleFactory.create(serviceModule, contextProvider));
  }

  @Override
  public DeviceInfo getDeviceInfo() {
    return configProvider.get();
  }

  @Override
  public IdentityApi getCoreService() {
    return serviceProvider.get();
  }

  @Override
  public Context getContext() {
    // Reads the module directly rather than through contextProvider; both give the same Context
    // and both throw on null.
    return ContextProvider.provideContext(module);
  }

  public static final class Builder {
    private ContextModule module;

    private ConfigModule configModule;

    private ServiceModule serviceModule;

    private Builder() {
    }

    public Builder module(ContextModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public AppComponent build() {
      // Throws IllegalStateException if module was never called; the other two modules are
      // optional and created here when absent.
      Preconditions.checkBuilderRequirement(module, ContextModule.class);
      if (configModule == null) {
        this.configModule = new ConfigModule();
      }
      if (serviceModule == null) {
        this.serviceModule = new ServiceModule();
      }
      return new DaggerAppComponent(module, configModule, serviceModule);
    }
  }
}
