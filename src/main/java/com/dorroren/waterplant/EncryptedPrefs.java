/*
 * Keeps boolean and int settings in a private SharedPreferences file, storing each value AES-CBC
 * encrypted and Base64 encoded and, when encryptKeys is set, each key AES-ECB encrypted. The
 * constructor creates three ciphers, and initCiphers initializes them once from a SHA-256 hash of
 * the secret string. They are reused afterwards because doFinal returns a Cipher to its
 * initialized state. Writes pass the key through encryptKey and then putEncryptedString, which
 * commits at once; reads test contains on the same transformed key before decrypting. Crypto
 * failures surface as the unchecked CryptoException.
 */
package com.dorroren.waterplant;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Notes:
 *   AES is utilized with an initialization vector equal to the cipher's blocksize.
 *   A 1-Way encryption/encoding is used for preference file keys.
 *
 */
public class EncryptedPrefs 
{
    static private EncryptedPrefs instance = null;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    private final Cipher keyCipher;
    private final SharedPreferences prefs;

    /**
     * When true, every lookup, write and removal uses the key's ECB ciphertext in place of the
     * plain key.
     */
    private final boolean encryptKeys;

    public EncryptedPrefs(Context context, String prefsName, String key, boolean encryptKeys)
    {
        try
        {
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            initCiphers(key);

            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            this.encryptKeys = encryptKeys;
        }
        catch (GeneralSecurityException e)
        {
            throw new CryptoException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new CryptoException(e);
        }
    }

    /**
     * Only the first call's context and userName are used; later calls return that same instance
     * whatever they pass. The secret is userName plus a fixed suffix.
     */
    static public EncryptedPrefs getInstance(Context context, String userName)
    {
        if (instance == null)
        {
            instance = new EncryptedPrefs(context,
                    userName,
                    userName + "Key",
                    true);
        }
        return instance;
    }

    protected void initCiphers(String secretKey) throws UnsupportedEncodingException, GeneralSecurityException
    {
        IvParameterSpec ivSpec = buildIv();
        SecretKeySpec key = buildKey(secretKey);

        encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        keyCipher.init(Cipher.ENCRYPT_MODE, key);
    }

    /**
     * The IV is the first block-size bytes (16 for AES) of a constant literal in the platform
     * charset, so it is identical for every value. The literal must be at least that long or
     * arraycopy throws.
     */
    protected IvParameterSpec buildIv()
    {
        byte[] iv = new byte[encryptCipher.getBlockSize()];
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, encryptCipher.getBlockSize());

        return new IvParameterSpec(iv);
    }

    /**
     * SHA-256 yields 32 bytes, so the key is 256 bits long.
     */
    protected SecretKeySpec buildKey(String secretKey) throws UnsupportedEncodingException, GeneralSecurityException
    {
        byte[] hash = sha256(secretKey);
        return new SecretKeySpec(hash, "AES/CBC/PKCS5Padding");
    }

    protected byte[] sha256(String pass) throws UnsupportedEncodingException, GeneralSecurityException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        return digest.digest(pass.getBytes("UTF-8"));
    }

    /**
     * A null value deletes the entry instead of storing it.
     */
    public void putBoolean(String key, Boolean value)
    {
        if (value == null)
        {
            prefs.edit().remove(encryptKey(key)).commit();
        }
        else
        {
            putEncryptedString(encryptKey(key), Boolean.toString(value));
        }
    }

    public void putInt(String key, int value)
    {
        putEncryptedString(encryptKey(key), Integer.toString(value));
    }

    /**
     * Returns defaultVal when the transformed key is absent; otherwise parseBoolean gives true
     * only for "true" in any letter case.
     */
    public boolean getBoolean(String key, boolean defaultVal)
    {
        boolean boolVal = defaultVal;

        if (prefs.contains(encryptKey(key)))
            boolVal = Boolean.parseBoolean(decrypt(prefs.getString(encryptKey(key),"")));

        return boolVal;
    }

    /**
     * Stored text that is not a decimal int makes parseInt throw NumberFormatException; a bad
     * ciphertext throws CryptoException.
     */
    public int getInt(String key, int defaultVal)
    {
        int intVal = defaultVal;

        if (prefs.contains(encryptKey(key)))
            intVal = Integer.parseInt(decrypt(prefs.getString(encryptKey(key), "")));

        return intVal;
    }

    /**
     * Each put already commits its own editor, so this commits an edit with no changes.
     */
    public void commit()
    {
        prefs.edit().commit();
    }

    /**
     * ECB with no IV is deterministic: the same key always yields the same Base64 text, which lets
     * contains and getString find entries written earlier.
     */
    private String encryptKey(String prefKey)
    {
        return (encryptKeys ? encrypt(prefKey, keyCipher) : prefKey);
    }

    private void putEncryptedString(String prefKey, String value)
    {
        String valueCipherText = encrypt(value, encryptCipher);
        prefs.edit().putString(prefKey, valueCipherText).commit();
    }

    protected String encrypt(String cleartext, Cipher c)
    {
        byte[] results;
        try
        {
            results = doCipher(c, cleartext.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new CryptoException(e);
        }
        // NO_WRAP keeps the output on one line and matches the flag decrypt uses.
        return Base64.encodeToString(results, Base64.NO_WRAP);
    }

    protected String decrypt(String ciphertext)
    {
        byte[] cleartext = Base64.decode(ciphertext, Base64.NO_WRAP);
        cleartext = doCipher(decryptCipher, cleartext);
        try {
            return new String(cleartext, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Any failure from doFinal, such as bad padding under a different key, is rethrown as
     * CryptoException.
     */
    private static byte[] doCipher(Cipher c, byte[] data)
    {
        try {
            return c.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static class CryptoException extends RuntimeException
    {
        public CryptoException(Throwable throwable)
        {
            super(throwable);
        }
    }
}
