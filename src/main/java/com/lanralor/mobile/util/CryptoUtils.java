/*
 * Provides static helpers for hashing, password hashing and symmetric encryption that return text
 * encodings instead of throwing. hashPassword and verifyPassword both run deriveKey's PBKDF2 step
 * and share the "salt$hash" Base64 layout, and aesProcess joins its IV and ciphertext with "$" the
 * same way. The SHA digests are rendered as hex by toHex or toHexStringBuffer, which yield
 * identical lowercase text. Failures are logged and reported as null or as an empty string
 * depending on the method, so callers must check for both.
 */
package com.lanralor.mobile.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Formatter;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Suppresses Android lint's TrulyRandom check, which the SecureRandom use in hashPassword and
 * aesProcess would otherwise trigger.
 */
@SuppressLint("TrulyRandom")
public class CryptoUtils {

    /**
     * Formats each byte as two lowercase hex digits. Formatter treats a negative byte as its
     * unsigned value, so -1 gives "ff" and 10 gives "0a", and the output is always twice the input
     * length.
     */
    private static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        String out = formatter.toString();
        formatter.close();
        return out;
    }

    /**
     * Produces the same text as toHex, using one String.format call per byte; an empty array
     * yields an empty string.
     */
    private static String toHexStringBuffer(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        byte intVal;
        for (int i = 0; i < bytes.length; i++) {
            intVal = bytes[i];
            hexString.append(String.format("%02x", intVal));
        }
        return hexString.toString();
    }

    /**
     * Expects the "salt$hash" text made by hashPassword. Both halves are Base64-decoded, the salt
     * is run through deriveKey with the candidate password, and the result must match the stored
     * hash byte for byte. A null derived key, which means PBKDF2 was unavailable, makes the check
     * fail rather than pass.
     */
    public static boolean verifyPassword(String password, String dbHashStr) {
        String[] parts = dbHashStr.split("\\$");
        byte[] salt = Base64.decodeBase64(parts[0].getBytes());
        byte[] dbHash = Base64.decodeBase64(parts[1].getBytes());
        byte[] derivedHash = deriveKey(password, salt);
        return (dbHash != null) && (derivedHash != null) && Arrays.equals(dbHash, derivedHash);
    }

    /**
     * The key string's default-charset bytes become the DESede key directly, so an unusable length
     * surfaces as InvalidKeyException at init. The ciphertext is Base64-encoded, and any listed
     * exception is logged and leads to a null return.
     */
    @Deprecated
    public static String encrypt3Des(String key, String plainText) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return new String(Base64.encodeBase64(cipher.doFinal(plainText.getBytes())));
        }
        catch (NoSuchAlgorithmException nsae) {
            Log.e("LanralorCrypto", "LanralorCrypto.encrypt NoSuchAlgorithmException: " + nsae);
        }
        catch (NoSuchPaddingException nspe) {
            Log.e("LanralorCrypto", "LanralorCrypto.encrypt NoSuchPaddingException: " + nspe);
        }
        catch (InvalidKeyException ike) {
            Log.e("LanralorCrypto", "LanralorCrypto.encrypt InvalidKeyException: " + ike);
        }
        catch (IllegalBlockSizeException ibse) {
            Log.e("LanralorCrypto", "LanralorCrypto.encrypt IllegalBlockSizeException: " + ibse);
        }
        catch (BadPaddingException bpe) {
            Log.e("LanralorCrypto", "LanralorCrypto.encrypt LanralorCrypto: " + bpe);
        }

        return null;
    }

    @Deprecated
    public static String sha1Hex(String plainText) {
        // A null input skips hashing and returns null, as do algorithm or read failures.
        if (plainText != null) {
            try {
                byte [] sourceBytes = plainText.getBytes();
                MessageDigest md = MessageDigest.getInstance("SHA1");
                DigestInputStream is_act = new DigestInputStream(new ByteArrayInputStream(sourceBytes), md);
                // Draining the stream makes DigestInputStream feed every byte into md; the loop
                // body is empty because the bytes themselves are not needed.
                while(is_act.read() != -1) {}
                return toHex(md.digest());

            }
            catch (NoSuchAlgorithmException nsae)
            {
                Log.e("LanralorCrypto", "LanralorCrypto.encryptPW NoSuchAlgorithmException: " + nsae);
            }
            catch (IOException ioe)
            {
                Log.e("LanralorCrypto", "LanralorCrypto.encryptPW IOException: " + ioe);
            }

        }

        return null;
    }


    /**
     * Draws a new 16-byte random salt on each call, so the same password hashes differently each
     * time. The 32-byte PBKDF2 output and the salt are Base64-encoded to 44 and 24 characters and
     * joined with "$", which Base64 never produces, so verifyPassword can split on it. Returns
     * null if key derivation fails.
     */
    public static String hashPassword(final String password)
    {
        SecureRandom rand = new SecureRandom();
        byte[] salt = new byte[16];
        rand.nextBytes(salt);
        byte[] hashBytes = deriveKey(password, salt);

        if (null != hashBytes) {
            return new String(Base64.encodeBase64(salt)) + "$" + new String(Base64.encodeBase64(hashBytes));
        }

        return null;
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1, 8192 iterations and a 256-bit length, so a successful call
     * returns 32 bytes. A missing algorithm or a rejected key spec is swallowed and yields null,
     * which both callers treat as failure.
     */
    private static byte[] deriveKey(final String plainTextPassword, final byte[] salt)
    {
        SecretKey secretKey = null;
        // Derive the key.
        SecretKeyFactory factory = null;
        try {
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        }
        catch (NoSuchAlgorithmException e) {  }
        if (null != factory) {
            PBEKeySpec keySpec  =  new  PBEKeySpec ( plainTextPassword.toCharArray (),
                    salt,
                    8192, // 8192 iterations
                    256 ); // generate a 256-bit key
            try {
                secretKey = factory.generateSecret(keySpec);
                // Clears the spec's internal copy of the password characters once the key has been
                // generated.
                keySpec.clearPassword();
            }
            catch (InvalidKeySpecException e) { }
        }
        byte[] hashBytes = null;
        if (null != secretKey) {
            hashBytes = secretKey.getEncoded();
        }
        return hashBytes;
    }

    // call this on background thread only
    private static byte[] readFileBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        // The buffer is sized once from the file length. read may return fewer bytes than asked,
        // so the loop advances offset until the buffer is full or read returns -1 at end of
        // stream.
        int fileSize = (int) file.length();
        byte[] buffer = new byte[fileSize];

        // Read the entire file to memory.
        int offset = 0, numRead = 0;
        while ( offset < fileSize && ( numRead = in.read( buffer, offset, fileSize - offset ) ) >= 0 ) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if ( offset < fileSize ) {
            in.close();
            throw new IOException("Could not completely read file "+file.getName());
        }
        in.close();
        return buffer;
    }

    // call this on a background thread only
    public static String sha256OfFile(File file) {
        try {
            // Loads the whole file into one array before hashing. OutOfMemoryError is caught here
            // and, like an IOException, returns null.
            return sha256Hex(readFileBytes(file));
        }
        catch (IOException e) {
            Log.e("LanralorCrypto", "LanralorCrypto.sha256 IOException reading file: " + file.toString() + " exception: "+e);
        }
        catch (OutOfMemoryError e) {
            Log.e("LanralorCrypto", "LanralorCrypto.sha256 OutOfMemoryError reading file: " + file.toString() + " exception: "+e);
        }
        return null;
    }

    /**
     * Returns an empty string instead of null when the algorithm is missing, so sha256OfFile can
     * also return an empty string.
     */
    public static String sha256Hex(byte[] sourceBytes) {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.update(sourceBytes);
            return toHexStringBuffer(md.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            DbLogger.logError("LanralorCrypto", "SHA256 was unable to be computed for upload");
        }

        return "";
    }

    /**
     * Memory-maps the file read-only and feeds the digest 16 KB at a time instead of building one
     * array of the whole file. Any failure to obtain the digest or to read the file yields an
     * empty string.
     */
    public static String sha256FileStreamed(File file) {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA256");
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }

        try {
            FileInputStream inFile = new FileInputStream(file);
            FileChannel ch = inFile.getChannel();
            MappedByteBuffer buff = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());

            byte[] buf = new byte[16384]; // 16kb chunks
            while (buff.hasRemaining()) {

                int chunkSize = buff.remaining();
                // get(buf) needs exactly buf.length bytes and would throw BufferUnderflowException
                // on a short tail. For a 40000-byte file the chunks are 16384, 16384 and 7232
                // bytes.
                if (chunkSize < buf.length) {
                    buf = new byte[chunkSize]; // ensures the last chunk exactly the size of the buffer
                }
                buff.get(buf);
                md.update(buf);
            }
            String hash = toHexStringBuffer(md.digest());
            inFile.close();
            return hash;
        }
        catch (IOException e)
        {
            // ignore
        }

        return "";
    }

    /**
     * Uses the same fixed Base64 key as aesWithDefaultKey but goes through encryptWithKey, so a
     * message containing "$" is decrypted rather than encrypted.
     */
    public static String encryptWithDefaultKey(final String message)
    {
        return encryptWithKey("g0ljF4U0HhiVmnHo3h/Q0Q==", message);
    }

    /**
     * Passes encryptOnly as false, so aesProcess picks the direction from the message. Text that
     * splits into two or more parts on "$" is treated as "iv$ciphertext" and decrypted; anything
     * else is encrypted.
     */
    public static String encryptWithKey(final String base64Key, final String message)
    {
        return aesProcess(base64Key, message, false);
    }

    /**
     * The key is Base64-decoded and must decode to an AES key length such as 16 bytes, otherwise
     * init throws InvalidKeyException. Encryption output is "Base64(IV)$Base64(ciphertext)", the
     * same layout that decryption expects. Every listed exception is logged and leaves the result
     * null.
     */
    public static String aesProcess(final String base64Key, final String message, boolean encryptOnly)
    {
        byte[] raw = Base64.decodeBase64(base64Key.getBytes());
        String output = null;
        String[] parts = null;
        boolean useSuppliedIv = false;

        // split drops trailing empty strings, so "abc$" yields one part and is encrypted. "a$b$c"
        // yields three parts, and only the first two are used.
        if (!encryptOnly) {
            parts = message.split("\\$");
            useSuppliedIv = parts.length > 1;
        }

        int cryptMode = useSuppliedIv ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] encrypted = null;
            IvParameterSpec iv;
            if (useSuppliedIv) {
                byte[] prefixIv = Base64.decodeBase64(parts[0].getBytes());
                encrypted = Base64.decodeBase64(parts[1].getBytes());
                iv = new IvParameterSpec(prefixIv);

            }
            else {
                // A fresh random 16-byte IV on each call makes repeated encryptions of the same
                // text differ. A 5-byte message pads to one 16-byte block, so the output is 24
                // Base64 characters of IV, then "$", then 24 characters of ciphertext.
                encrypted = message.getBytes();
                SecureRandom random = new SecureRandom();
                byte[] newIv = new byte[16];
                random.nextBytes(newIv);
                iv = new IvParameterSpec(newIv);
            }
            cipher.init(cryptMode, skeySpec, iv);
            byte[] enc = cipher.doFinal(encrypted);
            if (!useSuppliedIv) {
                output = new String(Base64.encodeBase64(cipher.getIV())) + "$" + new String(Base64.encodeBase64(enc));
            }
            else {
                // Decrypted bytes become a String in the platform default charset, matching the
                // getBytes call used on the encrypting side.
                output = new String(enc);
            }

        }
        catch (NoSuchAlgorithmException nsae) {
            Log.e("LanralorCrypto", "LanralorCrypto NoSuchAlgorithmException: " + nsae);
        }
        catch (NoSuchPaddingException nspe) {
            Log.e("LanralorCrypto", "LanralorCrypto NoSuchPaddingException: " + nspe);
        }
        catch (InvalidKeyException ike) {
            Log.e("LanralorCrypto", "LanralorCrypto InvalidKeyException: " + ike);
        }
        catch (IllegalBlockSizeException ibse) {
            Log.e("LanralorCrypto", "LanralorCrypto IllegalBlockSizeException: " + ibse);
        }
        catch (BadPaddingException bpe) {
            Log.e("LanralorCrypto", "LanralorCrypto LanralorCrypto: " + bpe);
        }
        catch (InvalidAlgorithmParameterException e) {
            Log.e("LanralorCrypto", "LanralorCrypto LanralorCrypto: " + e);
        }

        return output;
    }

    /**
     * Passing true forces encryption even when the message contains "$"; passing false behaves
     * like encryptWithDefaultKey.
     */
    public static String aesWithDefaultKey(final String message, boolean encryptOnly)
    {
        return aesProcess("g0ljF4U0HhiVmnHo3h/Q0Q==", message, encryptOnly);
    }
}
