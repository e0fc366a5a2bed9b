package app.listener;

/**
 * Receives a string result published under the key it was registered for.
 */
public interface ResultListener {
    void onResult(String data);
}
