/*
 * Keeps one process-wide AppComponent in a static field; getComponent returns null until
 * setComponent runs.
 */
package app.di2;

public class ComponentHolder {

    private static AppComponent component;

    public static AppComponent getComponent() {
        return component;
    }

    public static void setComponent(final AppComponent component) {
        ComponentHolder.component = component;
    }

}
