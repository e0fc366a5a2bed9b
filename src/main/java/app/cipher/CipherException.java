package app.cipher;

/**
 * Thrown when a {@link CipherManager} can't be set up (its key store can't be loaded).
 */
public class CipherException extends Exception {

    public CipherException(String message) {
        super(message);
    }
}
