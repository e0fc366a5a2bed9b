package knox.provider;

/**
 * Settings of one container-side policy (BasePolicy). Most subclasses keep the applied state in a
 * provider "changed" flag and override the pair.
 */
public abstract class BaseConfig {
    private boolean applied;

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }
}
