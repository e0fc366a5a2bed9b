/*
 * Supplies a DeviceInfo by handing the current Context to ConfigModule.createConfig; without a
 * caching wrapper each get builds a fresh one.
 */
package app.di2;

import android.content.Context;

import javax.inject.Provider;

import device.info.DeviceInfo;
import dagger.internal.Preconditions;

public final class ConfigProvider implements Provider<DeviceInfo> {
  private final ConfigModule module;

  private final Provider<Context> contextProvider;

  public ConfigProvider(ConfigModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceInfo get() {
    return provideConfig(module, contextProvider.get());
  }

  public static ConfigProvider create(ConfigModule module, Provider<Context> contextProvider) {
    return new ConfigProvider(module, contextProvider);
  }

  public static DeviceInfo provideConfig(ConfigModule instance, Context context) {
    // A null DeviceInfo from createConfig throws NullPointerException with this message instead of
    // reaching callers.
    return Preconditions.checkNotNull(instance.createConfig(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
