package gr.prirorex.anagram;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Test helper that writes category data in the format the game reads: a zip of the text data
 * whose first 200 bytes are replaced by one 256-byte RSA block (OAEP, SHA-1), encrypted with the
 * private key so that the bundled public key decrypts it. Plain Java and SpongyCastle only.
 */
public class GanWriter {

    /** Bytes of the zip that go into the RSA block. */
    static final int PREFIX = 200;

    static {
        if (Security.getProvider("SC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Zips the text as one entry and wraps its first 200 bytes. A zip of 200 bytes or less goes
     * whole into the block, which the game reads the same way.
     */
    static byte[] encode(String text, PrivateKey key) throws Exception {
        byte[] zip = zip("data.txt", text.getBytes(StandardCharsets.UTF_8));
        int n = Math.min(PREFIX, zip.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding", "SC");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] block = cipher.doFinal(zip, 0, n);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(block);
        out.write(zip, n, zip.length - n);
        return out.toByteArray();
    }

    static byte[] zip(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bytes);
        zos.putNextEntry(new ZipEntry(name));
        zos.write(data);
        zos.closeEntry();
        zos.close();
        return bytes.toByteArray();
    }

    /** Reads the PKCS#8 DER private key from the test class path. */
    static PrivateKey privateKey() throws Exception {
        InputStream in = GanWriter.class.getResourceAsStream("/gan-private.der");
        if (in == null) {
            throw new IOException("gan-private.der not on the class path");
        }
        byte[] der;
        try {
            der = in.readAllBytes();
        } finally {
            in.close();
        }
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /** Usage: GanWriter text-file out.gan */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: GanWriter <text file> <out.gan>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Files.write(Paths.get(args[1]), encode(text, privateKey()));
    }
}
