/*
 * BouncyCastle TLS client that allows only TLS 1.2 with TLS_RSA_WITH_AES_128_CBC_SHA, null
 * compression and the extended master secret extension. It acts as its own TlsAuthentication.
 * getKeyExchange returns an RsaKeyExchange that calls back into notifyServerCertificate to check
 * the SHA-256 fingerprint of the first certificate against pin, and that reads the server modulus
 * through getModulus. It never resumes sessions, offers no supplemental data, and refuses client
 * certificates, so every connection runs a full handshake against the single pinned server.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.tls.AbstractTlsPeer;
import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.CipherSuite;
import org.bouncycastle.crypto.tls.CompressionMethod;
import org.bouncycastle.crypto.tls.KeyExchangeAlgorithm;
import org.bouncycastle.crypto.tls.NewSessionTicket;
import org.bouncycastle.crypto.tls.ProtocolVersion;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsBlockCipher;
import org.bouncycastle.crypto.tls.TlsCipher;
import org.bouncycastle.crypto.tls.TlsClientContext;
import org.bouncycastle.crypto.tls.TlsCompression;
import org.bouncycastle.crypto.tls.TlsCredentials;
import org.bouncycastle.crypto.tls.TlsExtensionsUtils;
import org.bouncycastle.crypto.tls.TlsKeyExchange;
import org.bouncycastle.crypto.tls.TlsNullCompression;
import org.bouncycastle.crypto.tls.TlsSession;

/**
 * Cliente TLS que solo acepta al servidor si la huella de 32 bytes de su
 * primer certificado coincide con la esperada.
 */
final class TlsClient extends AbstractTlsPeer implements TlsAuthentication, org.bouncycastle.crypto.tls.TlsClient {
    private final byte[] pin;     // huella esperada del certificado del servidor
    private final byte[] modulus; // módulo de la clave RSA del servidor
    /**
     * Set by init, which the protocol calls before getCipher needs the context.
     */
    private TlsClientContext context;

    TlsClient(byte[] pin, byte[] modulus) {
        this.pin = pin;
        this.modulus = modulus;
    }

    public void init(TlsClientContext context) { this.context = context; }
    /**
     * Returning null means no session is resumed, so every handshake is a full one.
     */
    public TlsSession getSessionToResume() { return null; }
    public ProtocolVersion getClientHelloRecordLayerVersion() { return ProtocolVersion.TLSv12; }
    public ProtocolVersion getClientVersion() { return ProtocolVersion.TLSv12; }
    public boolean isFallback() { return false; }
    /**
     * This is the only suite offered, and it matches the RSA key exchange and the AES-CBC and
     * SHA-1 cipher built in getCipher.
     */
    public int[] getCipherSuites() { return new int[]{CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA}; }
    public short[] getCompressionMethods() { return new short[]{CompressionMethod._null}; }

    public Hashtable getClientExtensions() {
        Hashtable table = new Hashtable();
        // Offers the extended master secret extension; processServerExtensions later requires the
        // server to echo it.
        TlsExtensionsUtils.addExtendedMasterSecretExtension(table);
        return table;
    }

    public void notifyServerVersion(ProtocolVersion version) throws IOException {
        // Any server version other than exactly TLS 1.2 aborts the handshake.
        if (!ProtocolVersion.TLSv12.equals(version)) throw new IOException("TLS: versión no compatible");
    }

    public void notifySessionID(byte[] id) {}
    public void notifySelectedCipherSuite(int suite) {}
    public void notifySelectedCompressionMethod(short method) {}

    public void processServerExtensions(Hashtable extensions) throws IOException {
        if (!TlsExtensionsUtils.hasExtendedMasterSecretExtension(extensions)) throw new IOException("TLS: servidor sin EMS");
    }

    /**
     * A server that sends any supplemental data, even an empty list, is rejected.
     */
    public void processServerSupplementalData(Vector extensions) throws IOException {
        if (extensions != null) throw new IOException("TLS: extensiones inesperadas");
    }

    public Vector getClientSupplementalData() { return null; }
    public void notifyNewSessionTicket(NewSessionTicket status) {}
    public TlsCompression getCompression() { return new TlsNullCompression(); }

    public TlsCipher getCipher() throws IOException {
        // AES in CBC mode is used for each direction, with SHA-1 for both MACs; 16 is the AES-128
        // key length in bytes.
        return new TlsBlockCipher(context, new CBCBlockCipher(new AESEngine()),
                new CBCBlockCipher(new AESEngine()), new SHA1Digest(), new SHA1Digest(), 16);
    }

    public TlsAuthentication getAuthentication() { return this; }

    public TlsCredentials getClientCredentials(CertificateRequest request) throws IOException {
        throw new IOException("TLS: certificado de cliente no compatible");
    }

    // Compara la huella del primer certificado en tiempo constante.
    public void notifyServerCertificate(Certificate chain) throws IOException {
        if (chain.isEmpty()) throw new IOException("TLS: falta el certificado");
        // Only the first certificate of the chain is hashed; the others are ignored.
        byte[] encoded = chain.getCertificateAt(0).getEncoded();
        SHA256Digest digest = new SHA256Digest();
        digest.update(encoded, 0, encoded.length);
        // Only the first 32 bytes produced by the digest are compared, so pin must be at
        // least 32 bytes long.
        byte[] actual = new byte[32];
        digest.doFinal(actual, 0);

        // Every byte's XOR is ORed into difference without stopping early, so the loop always
        // makes 32 comparisons, and any mismatching byte leaves difference non-zero.
        int difference = 0;
        for (int i = 0; i < 32; i++) difference |= actual[i] ^ pin[i];
        if (difference != 0) throw new IOException("TLS: la clave del servidor no coincide");
    }

    public TlsKeyExchange getKeyExchange() {
        // Passes this client so the key exchange can run the fingerprint check and fetch the
        // modulus.
        return new RsaKeyExchange(this, KeyExchangeAlgorithm.RSA, null);
    }

    /**
     * Returns the stored array itself, which RsaKeyExchange reads as an unsigned big-endian
     * modulus.
     */
    static byte[] getModulus(TlsClient client) {
        return client.modulus;
    }
}
