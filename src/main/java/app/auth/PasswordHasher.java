/*
 * Stores the backup password as a PBKDF2 hash in AppSettings and compares entries against it.
 * Stored values carry a one-character prefix: '=' for a hex hash, or '!' when hashing threw, in
 * which case the raw text follows. Every construction runs migratePassword. It moves a plain-text
 * password into the hash field and prefixes a legacy hash that lacks one, so later reads see
 * prefixed values.
 */
package app.auth;

import android.content.Context;

import app.settings.AppSettings;

import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHasher {

    private AppSettings settings;
    private Context context;


    public PasswordHasher(Context context) {
        this.context = context;
        settings = new AppSettings(context);
        migratePassword();
    }

    /**
     * Two lowercase hex digits per byte; for example, bytes 0x01 and 0xff give "01ff".
     */
    public static String toHex(byte[] array) {
        StringBuilder s = new StringBuilder(array.length * 2);
        for (byte a : array)
            s.append(String.format("%02x", a));
        return s.toString();
    }



    private String hash(String password)
    {
        String out = "";
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] salt = new byte[] {0,0,0,0,0,0,0,0,0}; // placeholder salt
            // 1000 iterations and a 256-bit key, so the hex string is 64 characters and the stored
            // value is 65 with its prefix.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
            SecretKey key = factory.generateSecret(spec);
            out = toHex(key.getEncoded());

            out = "="+out;
        } catch (Exception e) {
            out = "!"+password;
        }

        String msg = "hash for "+password+" is "+out;

        return out;
    }

    // migrate from plain text password to hash
    private void migratePassword()
    {
        String pass = settings.getAuthBackupPassword();
        String passHash = settings.getAuthBackupPasswordHash();
        // Runs only when a plain password exists and the hash field is empty; setPassword hashes
        // it and blanks the plain field.
        if (pass != null && !"".equals(pass) && (passHash == null || "".equals(passHash)) ) {
            // pass is unencrypted, hash field doesn't have anything
            setPassword(pass);
            passHash = settings.getAuthBackupPasswordHash();

        }
        // The empty check before charAt(0) keeps it from throwing on an empty string; a value
        // already starting with '=' or '!' is left alone.
        if (passHash != null && !"".equals(passHash) && !(passHash.charAt(0) == '=' || passHash.charAt(0) == '!')) {
            // hash field has a value without a '=' or '!' prefix
            try {
                hash(" ");
                settings.setAuthBackupPasswordHash("=" + passHash);
            }
            catch (Exception e) {
                settings.setAuthBackupPasswordHash("!" + passHash);
            }
        }
    }

    public boolean matches(String enteredPassword) {


        String backupPasswordHash = settings.getAuthBackupPasswordHash();

        boolean ok = false;
        // Null or empty on either side gives false, so an empty entry never matches.
        if  (backupPasswordHash != null && !"".equals(backupPasswordHash)
                &&  enteredPassword != null && !"".equals(enteredPassword)) {

            String passwordHash = hash(enteredPassword);
            ok = backupPasswordHash.equals(passwordHash);

            String msg = "backupPasswordHash "+backupPasswordHash;

            msg = "passwordHash "+passwordHash;

            boolean hashesMatch = ok;
            msg = "hashesMatch "+hashesMatch;
        }
        return ok;
    }

    /**
     * True if either field is non-empty; the hash field is checked first.
     */
    public boolean hasPassword()
    {
        String password = settings.getAuthBackupPassword();
        String hash = settings.getAuthBackupPasswordHash();
        if (!"".equals(hash) && hash != null) {
            return true;
        }

        return (!"".equals(password) && password != null);
    }

    /**
     * Null or empty clears both fields, which is how recovery removes the password.
     */
    public void setPassword(String password) {
        if (password == null || "".equals(password))
        {
            settings.setAuthBackupPassword("");
            settings.setAuthBackupPasswordHash("");
        }
        else {
            String hash = hash(password);
            settings.setAuthBackupPassword("");
            settings.setAuthBackupPasswordHash(hash);
            String msg = "hash set to "+hash;
        }

    }


}
