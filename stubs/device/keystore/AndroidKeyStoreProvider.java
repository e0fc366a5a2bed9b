package device.keystore;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the device's key store, the platform's "AndroidKeyStore" provider, which this host lacks: keys and
 * certificates are kept in memory for the life of the process. It is in the JVM's provider list from the start, as the
 * device has it (device.security, named by java.security.properties in surefire's argLine). A key pair generated for
 * an alias (KeyGenParameterSpec) is kept there with a self-signed certificate.
 */
public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory device key store");
        put("KeyStore.AndroidKeyStore", MemoryKeyStore.class.getName());
        put("KeyPairGenerator.RSA", RsaKeyPairGenerator.class.getName());
    }

    /** The device's key store: entries kept in memory. */
    public static final class MemoryKeyStore extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { Object[] e = ENTRIES.get(alias); return e == null ? null : (Key) e[0]; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Object[] e = ENTRIES.get(alias); return e == null ? null : (Certificate[]) e[1]; }
        @Override public Certificate engineGetCertificate(String alias) { Certificate[] c = engineGetCertificateChain(alias); return c == null || c.length == 0 ? null : c[0]; }
        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { ENTRIES.put(alias, new Object[] {key, chain}); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { ENTRIES.put(alias, new Object[] {null, new Certificate[] {cert}}); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { Object[] e = ENTRIES.get(alias); return e != null && e[0] != null; }
        @Override public boolean engineIsCertificateEntry(String alias) { Object[] e = ENTRIES.get(alias); return e != null && e[0] == null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) { }
        @Override public void engineLoad(java.io.InputStream stream, char[] password) { }

        /** As on the device, a key entry is read without a password. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) throws java.security.KeyStoreException,
                java.security.NoSuchAlgorithmException, java.security.UnrecoverableEntryException {
            Object[] e = ENTRIES.get(alias);
            return e != null && e[0] instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) e[0], (Certificate[]) e[1])
                    : super.engineGetEntry(alias, protection);
        }
    }

    /** An RSA key pair for the alias of a KeyGenParameterSpec, kept in the key store with a self-signed certificate. */
    public static final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
        private AlgorithmParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec names the key's alias");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // the spec is the app's android.security.keystore.KeyGenParameterSpec, of another class loader than this one
                String alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                X500Principal subject = (X500Principal) spec.getClass().getMethod("getCertificateSubject").invoke(spec);
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(size > 0 ? size : 2048);
                KeyPair pair = generator.generateKeyPair();
                X500Name name = X500Name.getInstance(subject.getEncoded());
                Date now = new Date();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                        BigInteger.ONE, now, new Date(now.getTime() + 3650L * 24 * 3600 * 1000), name, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                ENTRIES.put(alias, new Object[] {pair.getPrivate(), new Certificate[] {certificate}});
                return pair;
            } catch (ReflectiveOperationException | GeneralSecurityException | OperatorCreationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
