package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cliente TLS que solo acepta al servidor si la huella de 32 bytes de su
 * primer certificado coincide con la esperada.
 */
final class TlsClient extends ag implements be, bh {
    private final byte[] expectedKey; // huella esperada del certificado del servidor
    private final byte[] secret;      // módulo de la clave RSA del servidor
    private bi context;

    TlsClient(byte[] expectedKey, byte[] secret) {
        this.expectedKey = expectedKey;
        this.secret = secret;
    }

    public void a(bi context) { this.context = context; }
    public ce c() { return null; }
    public au d() { return au.d; }
    public au e() { return au.d; }
    public boolean f() { return false; }
    /**
     * Only this one cipher suite is offered.
     */
    public int[] g() { return new int[]{47}; } // TLS_RSA_WITH_AES_128_CBC_SHA
    public short[] h() { return new short[]{0}; }

    public Hashtable i() {
        Hashtable table = new Hashtable();
        bp.a(table);
        return table;
    }

    public void a(au version) {
        try {
        // The handshake is aborted if the server picks a version this check rejects.
        if (!au.d.b(version)) throw new IOException("TLS: versión no compatible");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void a(byte[] id) {}
    public void a(int suite) {}
    public void a(short method) {}

    public void a(Hashtable extensions) throws bq {
        try {
        // The server must confirm the extension this check looks for, or the handshake is aborted.
        if (!bp.d(extensions)) throw new IOException("TLS: servidor sin EMS");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void a(Vector extensions) {
        try {
        // Any non-null value here aborts the handshake.
        if (extensions != null) throw new IOException("TLS: extensiones inesperadas");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public Vector l() { return null; }
    public void a(at status) {}
    public bl m() { return new by(); }

    public bg n() throws bq {
        return new bf(context, new v(new r()),
                new v(new r()), new o(), new o(), 16);
    }

    public be k() { return this; }

    /**
     * Requests for a client certificate always abort the handshake.
     */
    public bn a(ak request) {
        try {
        throw new IOException("TLS: certificado de cliente no compatible");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Compara la huella del primer certificado en tiempo constante.
    public void a(aj chain) {
        try {
        if (chain.a()) throw new IOException("TLS: falta el certificado");
        byte[] encoded = chain.a(0);
        p reader = new p();
        reader.a(encoded, 0, encoded.length);
        // Only the first 32 bytes produced by the reader are compared, so expectedKey must be at
        // least 32 bytes long.
        byte[] actual = new byte[32];
        reader.a(actual, 0);

        int difference = 0;
        // Differences are OR-ed together with no early exit, so the time taken does not depend on
        // where a mismatch is.
        for (int i = 0; i < 32; i++) difference |= actual[i] ^ expectedKey[i];
        if (difference != 0) throw new IOException("TLS: la clave del servidor no coincide");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public bu j() {
        return new RsaKeyExchange(this, 1, null);
    }

    /**
     * Lets the key exchange read the configured modulus.
     */
    static byte[] getSecret(TlsClient client) {
        return client.secret;
    }

    // Lanza una excepción comprobada sin declararla.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call sites, so checked exceptions propagate
        // unchanged without being declared.
        throw (T) thrown;
    }
}
