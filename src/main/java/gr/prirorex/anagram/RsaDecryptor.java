/*
 * Decrypts RSA data with OAEP padding over SHA-1, using the SpongyCastle provider that the static
 * block registers at top priority when the class loads.
 */
package gr.prirorex.anagram;

import android.util.Log;

import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class RsaDecryptor {

    private static final String logTag = RsaDecryptor.class.getSimpleName();

    static {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    public static byte[] decrypt(final Key key, final byte[] data) {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding", "SC"); // Using SpongyCastle crypto provider.
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);

        } catch (Exception e) {
            Log.e(logTag, "Error while decrypting data: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
