/*
 * Checks the https start-up: with no key file the app shows only its installer screen, with the
 * server's key it reaches pairing, and with a key differing by one bit it refuses the server. The
 * key file is copied onto the test class path for a test and deleted afterwards.
 */
package zt;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import standin.Server;

public class TlsTest {
    /** On the class path, as a personalized jar carries it. */
    private final File key = new File("target/test-classes/tls.bin");
    private Server server;

    @After
    public void cleanUp() {
        // Deleted after every test so the next starts without a key; server stays null in the test
        // that starts none.
        key.delete();
        if (server != null) {
            server.stop();
        }
    }

    private String startBehindTls(boolean wrongPin) throws Exception {
        server = Server.start(0, new File("target/tls-server"), new File("stubs/server/seed.txt"));
        byte[] pin = Files.readAllBytes(new File("target/tls-server/tls.bin").toPath());
        // XOR with 1 flips the lowest bit of the first byte; XOR with 0 leaves it as is.
        pin[0] ^= wrongPin ? 1 : 0;
        Files.write(key.toPath(), pin);
        return "https://127.0.0.1:" + server.port();
    }

    @Test
    public void withoutTheKeyOnlyTheInstallerScreenShows() throws Exception {
        // No key file has been written, so the installer screen shows.
        Phone phone = Phone.start("https://127.0.0.1:1");
        phone.waitFor("Instalador TLS");
        phone.press("Salir");
    }

    @Test
    public void withTheKeyCallsGoThroughThePinnedClient() throws Exception {
        Phone phone = Phone.start(startBehindTls(false));
        String code = phone.waitFor("Tu c\u00f3digo:").split("\n")[2];
        assertTrue(code, code.matches("\\d{3} \\d{3}"));
    }

    @Test
    public void aServerWhoseCertificateDoesNotMatchIsRefused() throws Exception {
        Phone phone = Phone.start(startBehindTls(true));
        phone.waitFor("TLS: la clave del servidor no coincide");
    }
}
