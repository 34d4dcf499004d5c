/*
 * Checks how the app reacts to server failures: a refused token, a blocked account, and no server
 * either on the first load after pairing or over a home already shown. Each test starts a phone
 * against a seeded server kept in the field that is stopped afterwards.
 */
package zt;

import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import standin.Server;
import unnamed.TokenStore;

public class ErrorsTest {
    private Server server;

    @After
    public void stopServer() {
        server.stop();
    }

    private Phone paired() throws Exception {
        server = Server.start(0, null, new File("stubs/server/seed.txt"));
        return Phone.paired(server);
    }

    @Test
    public void refusedTokenIsForgottenAndPairingStartsAgain() throws Exception {
        Phone phone = paired();
        // Restarts on the same port so the phone's address still reaches it, but with no record of
        // the token, which sends the phone back to pairing and drops the stored token.
        int port = server.port();
        server.stop();
        // A server that has never seen the token.
        server = Server.start(port, null, new File("stubs/server/seed.txt"));
        phone.press("Actualizar");
        phone.waitFor("Tu c\u00f3digo:");
        assertNull(TokenStore.load());
    }

    @Test
    public void blockedAccountShowsItsMessageWithRetry() throws Exception {
        Phone phone = paired();
        // A GET, as the body is null, switching the account's state on the server.
        Phone.panel(server, "/panel/state?s=blocked", null);
        phone.press("Actualizar");
        phone.waitFor("Tu cuenta est\u00e1 bloqueada.");
        Phone.panel(server, "/panel/state?s=active", null);
        phone.press("Reintentar");
        phone.waitFor("Ajustes");
    }

    @Test
    public void noServerOnAFirstLoadShowsRetry() throws Exception {
        server = Server.start(0, null, new File("stubs/server/seed.txt"));
        Phone phone = Phone.start("http://127.0.0.1:" + server.port());
        // The code is the third screen line, after the title and "Tu código:".
        String code = phone.waitFor("Tu c\u00f3digo:").split("\n")[2];
        Phone.panel(server, "/panel/pair?code=" + code.replace(" ", ""), null);
        phone.waitFor("\u00a1Listo!");
        server.stop();
        phone.press("OK");
        // With no home loaded yet, the app title shows with the network message; a retry fails the
        // same way.
        phone.waitFor("MensaFono\nSin conexi\u00f3n con el servidor.");
        phone.press("Reintentar");
        phone.waitFor("MensaFono\nSin conexi\u00f3n con el servidor.");
    }

    @Test
    public void noServerOverAShownHomeSaysSoInItsStatus() throws Exception {
        Phone phone = paired();
        server.stop();
        phone.press("Actualizar");
        // The home already shown keeps its counts and only its status line tells of the failure.
        phone.waitFor("Sin conexi\u00f3n. Pulsa Actualizar.\n\nWhatsApp (2)");
    }
}
