package app.cipher;

/**
 * The default cipher manager that keeps the original values
 */
public class CipherManagerDefault implements CipherManager {

    @Override
    public String encrypt(String value) {
        return value;
    }

    @Override
    public String decrypt(String value) {
        return value;
    }

    @Override
    public int getType() {
        return CipherFactory.TYPE_DEFAULT;
    }

    @Override
    public boolean deleteKey() {
        return true;
    }
}
