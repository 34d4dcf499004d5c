/*
 * Client-side RSA key exchange for the BouncyCastle TLS handshake. processServerCertificate first
 * sends the chain to TlsClient's fingerprint check, then builds the RSA public key from the
 * modulus stored in TlsClient rather than from the certificate. generateClientKeyExchange encrypts
 * a fresh premaster secret under that key and writes it out, and generatePremasterSecret hands the
 * secret over once. Calls must come in that order. A handshake without a server certificate, or
 * with any request for a client certificate, fails with an IOException.
 */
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
    /**
     * Set only by processServerCertificate, with the fixed public exponent 65537.
     */
    private RSAKeyParameters serverKey;
    /**
     * Holds the secret from generateClientKeyExchange until generatePremasterSecret takes it.
     */
    private byte[] premasterSecret;
    final TlsClient client;

    RsaKeyExchange(TlsClient client, int keyExchange, Vector clientECPointFormats) {
        super(keyExchange, clientECPointFormats);
        this.client = client;
    }

    public void skipServerCredentials() throws IOException {
        throw new IOException("TLS: falta el certificado");
    }

    // Tras validar el certificado se usa la clave RSA fija de 2048 bits
    // con exponente 65537.
    public void processServerCertificate(Certificate chain) throws IOException {
        // The pinned-certificate check runs first. If it fails, the RSA key is never built.
        client.notifyServerCertificate(chain);
        // Signum 1 reads the bytes as an unsigned number, so a leading byte of 0x80 or above does
        // not produce a negative modulus.
        BigInteger modulus = new BigInteger(1, TlsClient.getModulus(client));
        // The modulus must be exactly 2048 bits: 256 bytes with a non-zero first byte, optionally
        // preceded by zero bytes.
        if (modulus.bitLength() != 2048) throw new IOException("TLS: clave RSA inesperada");
        serverKey = new RSAKeyParameters(false, modulus, BigInteger.valueOf(65537L));
    }

    public void validateCertificateRequest(CertificateRequest request) throws IOException {
        throw new IOException("TLS: certificado de cliente no compatible");
    }

    public void processClientCredentials(TlsCredentials credentials) throws IOException {
        throw new IOException("TLS: certificado de cliente no compatible");
    }

    public void generateClientKeyExchange(OutputStream output) throws IOException {
        // Requires the key set up in processServerCertificate, so the certificate must have been processed first.
        premasterSecret = TlsRSAUtils.generateEncryptedPreMasterSecret(context, serverKey, output);
    }

    public byte[] generatePremasterSecret() throws IOException {
        // The secret can be taken only once; a second call, or a call before the key exchange,
        // throws.
        if (premasterSecret == null) throw new IOException("TLS: falta el secreto");
        byte[] secret = premasterSecret;
        premasterSecret = null;
        return secret;
    }
}
