/*
 * Host stand-in (not the app's code): the device's AndroidKeyStore. Robolectric has none, so this
 * provider keeps AES keys in memory for the life of the process: a KeyStore that finds them by
 * alias and a KeyGenerator that takes a KeyGenParameterSpec and stores the key under its alias.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreStub extends Provider {
    static final Map<String, Key> keys = new ConcurrentHashMap<>();

    public KeyStoreStub() {
        super("AndroidKeyStore", "1", "host stand-in for AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Gen.class.getName());
    }

    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        public void engineDeleteEntry(String alias) { keys.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        public int engineSize() { return keys.size(); }
        public void engineLoad(InputStream stream, char[] password) {}
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public Date engineGetCreationDate(String alias) { return null; }
    }

    public static class Gen extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        protected SecretKey engineGenerateKey() {
            byte[] k = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(k);
            // The key is a plain SecretKeySpec whose bytes can be read, whereas AndroidKeyStore
            // keys give no encoded bytes. The spec's purposes, block modes and paddings are not
            // enforced here, unlike on the device.
            SecretKey key = new SecretKeySpec(k, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
