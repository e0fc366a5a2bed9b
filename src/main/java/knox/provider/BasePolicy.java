package knox.provider;

/**
 * Base of the container-side policies that a Knox container controller runs through
 * applyPolicy(notify) (ContainerManagerBase). A subclass reads its settings into a BaseConfig in
 * loadConfig and writes them to the container in apply; the config says whether they are applied.
 */
public abstract class BasePolicy<T> {
    protected final String tag = getClass().getSimpleName();
    protected final String TAG = tag;
    private final T controller;
    private BaseConfig config;
    /**
     * The flag of the current applyPolicy call.
     */
    protected boolean notify;

    public BasePolicy(T controller) {
        this.controller = controller;
    }

    public T getController() {
        return controller;
    }

    public BaseConfig getConfig() {
        return config;
    }

    public void setConfig(BaseConfig config) {
        this.config = config;
    }

    /**
     * False when this device or container cannot take the policy; applyPolicy then skips it.
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * False when the policy's result does not count: applyPolicy then applies it but never reports it pending.
     */
    protected boolean isRequired() {
        return true;
    }

    /**
     * Reads the settings and sets them with setConfig.
     */
    public void loadConfig() {
    }

    /**
     * Writes the loaded config to the container and marks it applied.
     */
    public void apply() {
    }

    /**
     * Returns 0 when the policy is applied, unsupported, not required or without settings, and 1 when
     * it stays pending after apply.
     */
    public int applyPolicy(boolean notify) {
        this.notify = notify;
        if (!isSupported()) {
            return 0;
        }
        loadConfig();
        BaseConfig current = getConfig();
        if (current == null || current.isApplied()) {
            return 0;
        }
        apply();
        return current.isApplied() || !isRequired() ? 0 : 1;
    }
}
