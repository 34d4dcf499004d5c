package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

class RsaKeyExchange extends af {
    private aa rsaEngine;
    private byte[] premasterSecret;
    final TlsClient client;

    RsaKeyExchange(TlsClient client, int keyExchange, Vector clientECPointFormats) {
        super(keyExchange, clientECPointFormats);
        this.client = client;
    }

    /**
     * A server that sends no certificate always fails the handshake.
     */
    public void d() {
        try {
        throw new IOException("TLS: falta el certificado");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Tras validar el certificado se usa la clave RSA fija de 2048 bits
    // con exponente 65537.
    public void a(aj chain) {
        try {
        // The pinned-certificate check runs first. If it fails, the RSA engine is never built.
        client.a(chain);
        ex key = new ex(1, TlsClient.getSecret(client));
        // Any modulus other than 2048 bits is rejected.
        if (key.c() != 2048) throw new IOException("TLS: clave RSA inesperada");
        rsaEngine = new aa(false, key, ex.a(65537L));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void a(ak request) {
        try {
        throw new IOException("TLS: certificado de cliente no compatible");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void a(bn credentials) {
        try {
        throw new IOException("TLS: certificado de cliente no compatible");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void a(OutputStream output) throws bq {
        // Requires the engine set up in a(aj), so the certificate must have been processed first.
        premasterSecret = cd.a(c, rsaEngine, output);
    }

    public byte[] e() {
        try {
        if (premasterSecret == null) throw new IOException("TLS: falta el secreto");
        byte[] secret = premasterSecret;
        // The secret can be taken only once. A second call throws.
        premasterSecret = null;
        return secret;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Lanza una excepción comprobada sin declararla.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
