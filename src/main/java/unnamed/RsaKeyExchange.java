package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.tls.AbstractTlsKeyExchange;
import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.TlsCredentials;
import org.bouncycastle.crypto.tls.TlsRSAUtils;

class RsaKeyExchange extends AbstractTlsKeyExchange {
    private RSAKeyParameters rsaEngine;
    private byte[] premasterSecret;
    final TlsClient client;

    RsaKeyExchange(TlsClient client, int keyExchange, Vector clientECPointFormats) {
        super(keyExchange, clientECPointFormats);
        this.client = client;
    }

    /**
     * A server that sends no certificate always fails the handshake.
     */
    public void skipServerCredentials() {
        try {
        throw new IOException("TLS: falta el certificado");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Tras validar el certificado se usa la clave RSA fija de 2048 bits
    // con exponente 65537.
    public void processServerCertificate(Certificate chain) {
        try {
        // The pinned-certificate check runs first. If it fails, the RSA engine is never built.
        client.notifyServerCertificate(chain);
        BigInteger key = new BigInteger(1, TlsClient.getSecret(client));
        // Any modulus other than 2048 bits is rejected.
        if (key.bitLength() != 2048) throw new IOException("TLS: clave RSA inesperada");
        rsaEngine = new RSAKeyParameters(false, key, BigInteger.valueOf(65537L));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void validateCertificateRequest(CertificateRequest request) {
        try {
        throw new IOException("TLS: certificado de cliente no compatible");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void processClientCredentials(TlsCredentials credentials) {
        try {
        throw new IOException("TLS: certificado de cliente no compatible");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void generateClientKeyExchange(OutputStream output) throws IOException {
        // Requires the engine set up in processServerCertificate, so the certificate must have been processed first.
        premasterSecret = TlsRSAUtils.generateEncryptedPreMasterSecret(context, rsaEngine, output);
    }

    public byte[] generatePremasterSecret() {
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
