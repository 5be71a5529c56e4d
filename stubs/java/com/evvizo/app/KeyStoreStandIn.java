/*
 * Stand-in for the device's Android Keystore, which the JVM under Robolectric lacks: a JCA provider
 * named "AndroidKeyStore" with a KeyStore that keeps secret keys in memory for the life of the JVM
 * (the "device"), and an AES KeyGenerator that takes an
 * android.security.keystore.KeyGenParameterSpec, makes a random key of the spec's size and
 * stores it under the spec's alias, as Store.key() expects.
 * The keys are plain AES keys that any provider's AES/GCM/NoPadding cipher (Store's) uses directly:
 * the JDK's, or Conscrypt's, which Robolectric puts first. The spec's purposes and block modes are
 * not enforced. Host adds the provider before the app starts.
 */
package com.evvizo.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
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
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";
    private static final long serialVersionUID = 1L;

    /** The device's keys by alias, with the time each was stored. */
    private static final Map<String, Stored> KEYS = new LinkedHashMap<>();

    private KeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the Android Keystore: in-memory AES keys");
        putService(new Service(this, "KeyStore", NAME, Keys.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Keys();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null,
                null) {
            @Override
            public Object newInstance(Object param) {
                return new AesGenerator();
            }
        });
    }

    /** Adds the provider once per JVM; later calls find it there and change nothing. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new KeyStoreStandIn());
    }

    private static final class Stored {
        final SecretKey key;
        final Date created = new Date();

        Stored(SecretKey key) {
            this.key = key;
        }
    }

    /** The KeyStore: secret-key entries only, no certificates, no file behind it. */
    public static final class Keys extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // As on Android, this key store is loaded with load(null) and has no stream form.
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can't store to stream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            synchronized (KEYS) {
                Stored s = KEYS.get(alias);
                return s == null ? null : s.key;
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias,
                KeyStore.ProtectionParameter protection) {
            // The JDK's default asks for a password; Android's keys need none.
            synchronized (KEYS) {
                Stored s = KEYS.get(alias);
                return s == null ? null : new KeyStore.SecretKeyEntry(s.key);
            }
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry,
                KeyStore.ProtectionParameter protection) throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry))
                throw new KeyStoreException("Only secret keys are kept here");
            engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> type) {
            return engineContainsAlias(alias)
                    && type.isAssignableFrom(KeyStore.SecretKeyEntry.class);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (alias == null) throw new KeyStoreException("alias == null");
            if (!(key instanceof SecretKey))
                throw new KeyStoreException("Only secret keys are kept here");
            put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException {
            throw new KeyStoreException("Certificates are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (KEYS) {
                KEYS.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (KEYS) {
                return KEYS.containsKey(alias);
            }
        }

        @Override
        public int engineSize() {
            synchronized (KEYS) {
                return KEYS.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            synchronized (KEYS) {
                Stored s = KEYS.get(alias);
                return s == null ? null : new Date(s.created.getTime());
            }
        }
    }

    private static void put(String alias, SecretKey key) {
        synchronized (KEYS) {
            KEYS.put(alias, new Stored(key));
        }
    }

    /** The AES KeyGenerator: init with a KeyGenParameterSpec; each generateKey stores a key. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private static final String SPEC = "android.security.keystore.KeyGenParameterSpec";
        private String alias;
        private int bits;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Cannot initialize without a " + SPEC + " parameter");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("Cannot initialize without a " + SPEC + " parameter");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // Matched by name and read reflectively: each Robolectric sandbox loads its own copy
            // of the Android class, while the provider stays registered once per JVM.
            if (params == null || !params.getClass().getName().equals(SPEC))
                throw new InvalidAlgorithmParameterException("Expected a " + SPEC);
            String name;
            int size;
            try {
                name = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            // An unset size (-1) gives Android's AES default of 128 bits.
            if (size == -1) size = 128;
            if (size != 128 && size != 192 && size != 256)
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
            if (name == null || name.isEmpty())
                throw new InvalidAlgorithmParameterException("No key alias");
            alias = name;
            bits = size;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            put(alias, key);
            return key;
        }
    }
}
