/*
 * Encrypts and decrypts short strings with AES/CBC, using a key derived by PBKDF2 from the
 * connect_account_password preference. A random salt and IV are kept in the same
 * SharedPreferences. refreshAccess writes an encrypted expiry time one day ahead to the channel
 * modifier setting, and decrypt reverses the same steps. Salt and IV are created on first use and
 * reused afterwards, so with an unchanged password later calls get the same key and IV, which is
 * what lets decrypt read what refreshAccess wrote.
 */
package billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.settings.TvSettings;
import app.settings2.SettingsStore;

public final class CredentialCipher {
    public final Context context;
    public BillingManager manager;
    public final TvSettings preferences;
    public static final int version = 0;

    public CredentialCipher(Context context) {
        this.context = context;
        this.preferences = new TvSettings(context);
    }

    // Stores an encrypted timestamp one day ahead of now.
    public static void refreshAccess(CredentialCipher cipher) {
        SettingsStore prefs = cipher.preferences;
        // Example: at now = 1,000,000 ms the plaintext is the decimal string "87400000", which is
        // 1,000,000 + 86,400,000.
        long expiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1L);
        String expiryStr = String.valueOf(expiry);
        try {
            Cipher cipherInstance = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec secretKey = cipher.getSecretKey();
            byte[] ivBytes = cipher.getIv();
            // Mode 1 is Cipher.ENCRYPT_MODE. getBytes() uses the default charset while decrypt
            // decodes as UTF-8; the two agree for the ASCII digits written here.
            cipherInstance.init(1, secretKey, new IvParameterSpec(ivBytes));
            byte[] encrypted = cipherInstance.doFinal(expiryStr.getBytes());
            // Flag 2 is Base64.NO_WRAP, the same flag decrypt uses when decoding.
            String encryptedStr = Base64.encodeToString(encrypted, 2);
            prefs.setChannelModifier(encryptedStr);
            // A failure in key derivation or encryption is only logged, and it leaves both
            // settings unchanged.
            prefs.setConnectAccountTimeout(null);
        } catch (Exception e) {
            Log.e("lh.c", "Error while maintaining access", e);
        }
    }

    public final String decrypt(String data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec key = getSecretKey();
        byte[] iv = getIv();
        // Mode 2 is Cipher.DECRYPT_MODE. The original text comes back only for NO_WRAP Base64
        // ciphertext made with the same password, salt and IV.
        cipher.init(2, key, new IvParameterSpec(iv));
        byte[] decoded = Base64.decode(data, 2);
        byte[] result = cipher.doFinal(decoded);
        return new String(result, StandardCharsets.UTF_8);
    }

    public final byte[] getIv() {
        SharedPreferences prefs = this.preferences.preferences;
        // On the first call this creates and saves a 16-byte IV, the AES block size. apply()
        // writes asynchronously, but the bytes are returned directly, so this call does not wait
        // on the write.
        String ivStr = prefs.getString("dvr_extras", null);
        if (ivStr == null) {
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            String ivBase64 = Base64.encodeToString(iv, 2);
            SharedPreferences.Editor editor = prefs.edit();
            if (ivBase64 != null) {
                editor.putString("dvr_extras", ivBase64);
            } else {
                editor.remove("dvr_extras");
            }
            editor.apply();
            return iv;
        }
        byte[] iv = Base64.decode(ivStr, 2);
        return iv;
    }

    public final SecretKeySpec getSecretKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        SharedPreferences prefs = this.preferences.preferences;
        String password = prefs.getString("connect_account_password", null);
        char[] passwordChars = password.toCharArray();
        String saltStr = prefs.getString("recording_extras", null);
        byte[] salt;
        if (saltStr == null) {
            SecureRandom random = new SecureRandom();
            // A 256-byte salt is made once and stored as Base64 under recording_extras. Later
            // calls decode it, so the derived key stays the same.
            salt = new byte[256];
            random.nextBytes(salt);
            String saltBase64 = Base64.encodeToString(salt, 2);
            SharedPreferences.Editor editor = prefs.edit();
            if (saltBase64 != null) {
                editor.putString("recording_extras", saltBase64);
            } else {
                editor.remove("recording_extras");
            }
            editor.apply();
        } else {
            salt = Base64.decode(saltStr, 2);
        }
        // 222 PBKDF2 iterations produce 256 bits, which gives a 32-byte AES key.
        PBEKeySpec keySpec = new PBEKeySpec(passwordChars, salt, 222, 256);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey secretKey = factory.generateSecret(keySpec);
        byte[] keyBytes = secretKey.getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }
}
