package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.tls.TlsClientProtocol;

/**
 * The pinned TLS connection. A personalized jar carries /tls.bin: the SHA-256 of the server's
 * certificate (32 bytes), then the server's RSA modulus.
 */
public final class TlsSetup {
    public static boolean isRequired() {
        return Api.serverUrl.startsWith("https://");
    }

    public static boolean isInstalled() {
        return readKey() != null;
    }

    /**
     * Blocking-mode connect performs the handshake before returning, so the returned protocol is
     * already connected; a missing key raises an IOException before any bytes are exchanged.
     */
    static TlsClientProtocol connect(InputStream in, OutputStream out) throws IOException {
        byte[] key = readKey();
        if (key == null) {
            throw new IOException("TLS: falta la clave");
        }
        byte[] pin = new byte[32];
        // readKey only returns arrays longer than 32 bytes, so the modulus always has at least one
        // byte.
        byte[] modulus = new byte[key.length - 32];
        System.arraycopy(key, 0, pin, 0, 32);
        System.arraycopy(key, 32, modulus, 0, modulus.length);
        TlsClientProtocol protocol = new TlsClientProtocol(in, out, new SecureRandom());
        protocol.connect(new TlsClient(pin, modulus));
        return protocol;
    }

    private static byte[] readKey() {
        InputStream in = TlsSetup.class.getResourceAsStream("/tls.bin");
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            byte[] key = out.toByteArray();
            // Anything of 32 bytes or fewer would leave no modulus, so it is treated as no key.
            return key.length > 32 ? key : null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
