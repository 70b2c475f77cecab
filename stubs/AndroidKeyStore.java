package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Android's hardware keystore, which Robolectric lacks: KeyStore and AES KeyGenerator, keys in memory;
 * the alias read from KeyGenParameterSpec by reflection (it lives in the sandbox). Registered by stubs/java.security.
 */
public final class AndroidKeyStore extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Gen.class.getName());
    }

    public static final class Gen extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("KeyGenParameterSpec expected", e);
            }
        }
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override protected SecretKey engineGenerateKey() {
            // Keys are always 32 random bytes held only in this map, whatever size the spec asks
            // for; Android's keystore uses the spec's size and keeps keys across restarts.
            byte[] k = new byte[32];
            new SecureRandom().nextBytes(k);
            // This key's raw bytes can be read back with getEncoded; keys from Android's keystore
            // return null there.
            SecretKey key = new SecretKeySpec(k, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            return KEYS.containsKey(a) ? new KeyStore.SecretKeyEntry(KEYS.get(a)) : null;
        }
        @Override public Key engineGetKey(String a, char[] pw) { return KEYS.get(a); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineLoad(InputStream in, char[] pw) { }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        /**
         * Storing or importing a key is refused here; Android's keystore accepts imported keys.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    }
}
