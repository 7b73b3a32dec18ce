// Stand-in for the device keystore (for tests only): an in-memory JCA provider named "AndroidKeyStore".
package com.zensarix.vault.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A KeyStore of AES secret keys plus an AES KeyGenerator that stores each key it makes under the
 * spec's alias. The keys are plain SecretKeySpecs, so the JVM's own Cipher can use them.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    private record Stored(SecretKey key, Date created) {}

    /**
     * Keys live only in this map and install() replaces it with an empty one; the device keystore
     * keeps its keys on disk across processes.
     */
    private final Map<String, Stored> keys = new ConcurrentHashMap<>(); // alias -> key

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory AndroidKeyStore stand-in (tests only)");
        putService(new SpiService(this, "KeyStore", NAME, Store.class, () -> new Store(keys)));
        putService(new SpiService(this, "KeyGenerator", "AES", AesGenerator.class, () -> new AesGenerator(keys)));
    }

    /** Replaces any registered "AndroidKeyStore" with a fresh, empty one. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** A service whose SPI instances share this provider's key map. */
    private static final class SpiService extends Service {
        private final Supplier<Object> factory;

        SpiService(Provider p, String type, String algorithm, Class<?> impl, Supplier<Object> factory) {
            super(p, type, algorithm, impl.getName(), null, null);
            this.factory = factory;
        }

        @Override public Object newInstance(Object constructorParameter) { return factory.get(); }
    }

    private static final class Store extends KeyStoreSpi {
        private final Map<String, Stored> keys;

        Store(Map<String, Stored> keys) { this.keys = keys; }

        /**
         * The password is ignored, and the key handed back exposes its bytes through getEncoded,
         * unlike a real AndroidKeyStore key, whose getEncoded gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) {
            Stored s = keys.get(alias);
            return s == null ? null : s.key();
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            Stored s = keys.get(alias);
            return s == null ? null : new KeyStore.SecretKeyEntry(s.key());
        }
        @Override public Date engineGetCreationDate(String alias) {
            Stored s = keys.get(alias);
            return s == null ? null : new Date(s.created().getTime());
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are supported");
            keys.put(alias, new Stored((SecretKey) key, new Date()));
        }
        /**
         * The ProtectionParameter is ignored; the real keystore takes a secret key's allowed
         * purposes and authentication rules from a KeyProtection passed here.
         */
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter p)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("Only secret key entries are supported");
            engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificates are not supported");
        }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(keys.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Loading and storing do nothing here, so nothing is written out or read back.
         */
        @Override public void engineStore(OutputStream out, char[] password) {}
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public void engineLoad(KeyStore.LoadStoreParameter param) {}
    }

    /** Reads KeyGenParameterSpec by reflection: Robolectric loads it in its own class loader. */
    private static final class AesGenerator extends KeyGeneratorSpi {
        private final Map<String, Stored> keys;
        private String alias;
        private int bits = 256;
        private SecureRandom random;

        AesGenerator(Map<String, Stored> keys) { this.keys = keys; }

        @Override protected void engineInit(SecureRandom r) {
            throw new InvalidParameterException("An alias is required: init with a KeyGenParameterSpec");
        }
        @Override protected void engineInit(int keySize, SecureRandom r) {
            throw new InvalidParameterException("An alias is required: init with a KeyGenParameterSpec");
        }
        /**
         * Only the alias and key size are read from the spec. Purposes, block modes and any
         * user-authentication requirement are ignored, so a key bound to biometrics works here
         * without a prompt, where the real keystore would not let it be used until the user
         * authenticates.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            if (spec == null) throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            Object a = call(spec, "getKeystoreAlias"), s = call(spec, "getKeySize");
            if (!(a instanceof String) || ((String) a).isEmpty()) {
                throw new InvalidAlgorithmParameterException("No keystore alias");
            }
            int n = s instanceof Integer ? (Integer) s : -1;
            if (n <= 0) n = 256;
            if (n != 128 && n != 192 && n != 256) throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + n);
            alias = (String) a;
            bits = n;
            random = r != null ? r : new SecureRandom();
        }
        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("KeyGenerator not initialised");
            byte[] b = new byte[bits / 8];
            random.nextBytes(b);
            SecretKey key = new SecretKeySpec(b, "AES");
            keys.put(alias, new Stored(key, new Date()));
            return key;
        }

        private static Object call(Object target, String name) throws InvalidAlgorithmParameterException {
            try {
                Method m = target.getClass().getMethod(name);
                m.trySetAccessible();
                return m.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new InvalidAlgorithmParameterException("Spec has no usable " + name + "()", e);
            }
        }
    }
}
