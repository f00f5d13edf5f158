package androidkeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not provide. It is a plain
 * java.security.Provider named "AndroidKeyStore" with one KeyStore type that keeps secret-key
 * entries in memory for the life of the process (no hardware, no persistence). Protection
 * parameters such as KeyProtection are accepted and not enforced. Call install() before the app
 * touches the key store (test setup, the start command); it replaces any earlier instance, so
 * each install starts empty.
 */
public class InMemoryAndroidKeyStore extends Provider {

    public static final String NAME = "AndroidKeyStore";

    public InMemoryAndroidKeyStore() {
        super(NAME, "1.0", "In-memory stand-in for AndroidKeyStore");
        put("KeyStore." + NAME, Spi.class.getName());
    }

    public static synchronized void install() {
        Security.removeProvider(NAME);
        Spi.ENTRIES.clear();
        Security.addProvider(new InMemoryAndroidKeyStore());
    }

    /** One store shared by every KeyStore instance, as on a device. */
    public static class Spi extends KeyStoreSpi {
        static final Map<String, Key> ENTRIES = Collections.synchronizedMap(new HashMap<>());
        static final Map<String, Date> DATES = Collections.synchronizedMap(new HashMap<>());

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return ENTRIES.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
                throws UnrecoverableEntryException {
            Key key = ENTRIES.get(alias);
            if (key == null) {
                return null;
            }
            if (!(key instanceof javax.crypto.SecretKey)) {
                throw new UnrecoverableEntryException("not a secret key: " + alias);
            }
            return new KeyStore.SecretKeyEntry((javax.crypto.SecretKey) key);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new KeyStoreException("only secret-key entries are supported");
            }
            engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, key);
            DATES.put(alias, new Date());
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificates are not supported");
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            DATES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return DATES.get(alias);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // nothing to write: the entries live in memory only
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // nothing to read: the entries live in memory only
        }
    }
}
