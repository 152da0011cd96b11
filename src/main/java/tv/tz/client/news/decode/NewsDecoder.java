/*
 * Converts strings to and from RC4-encrypted Base64 text with one static key shared by both
 * directions, so decode recovers only text encoded with that key.
 */
package tv.tz.client.news.decode;

import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NewsDecoder {
    /**
     * RC4 key used for the news links.
     */
    protected static final byte[] masterKeyData =
        {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};
    protected static final Key masterKey = new SecretKeySpec(masterKeyData, "RC4");

    // -- Encode decode --------------------------------------------------

    private NewsDecoder() {
    }

    public static String encode(String value) throws Exception {
        // The key is built once at class load, but each call creates and initialises a fresh
        // Cipher.
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, masterKey);

        byte encried[] = cipher.doFinal(value.getBytes());
        return Base64.getEncoder().encodeToString(encried);
    }

    public static String decode(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, masterKey);

        // Base64 is undone before RC4 decryption, and malformed Base64 makes the decoder throw
        // IllegalArgumentException.
        byte decripted[] = cipher.doFinal(Base64.getDecoder().decode(value));
        return new String(decripted, "UTF8");
    }

    // -- Test start ---------------------------------------------------------

    public static void main(String[] args) throws Exception {
        // Round-trips a sample string, printing the ciphertext and then the recovered text to
        // standard error.
        String encoded = encode("dddd");
        System.err.println(encoded);

        String decoded = decode(encoded);
        System.err.println(decoded);
    }
}
