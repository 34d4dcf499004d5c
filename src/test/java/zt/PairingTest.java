/*
 * Checks pairing: a fresh phone shows a six-digit code, can ask for another, and entering the
 * current one on the panel pairs it, stores the token and opens home with the seeded counts.
 */
package zt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import standin.Server;
import unnamed.Api;
import unnamed.TokenStore;

public class PairingTest {
    private final Server server;

    /**
     * JUnit builds a new instance for each test, so each test gets its own server, stopped after
     * it.
     */
    public PairingTest() throws Exception {
        server = Server.start(0, null, new File("stubs/server/seed.txt"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void codeEnteredOnThePanelPairsAndOpensHome() throws Exception {
        Phone phone = Phone.start("http://127.0.0.1:" + server.port());
        String first = phone.waitFor("Tu c\u00f3digo:").split("\n")[2];
        assertTrue(first, first.matches("\\d{3} \\d{3}"));
        phone.press("Nuevo c\u00f3digo");
        String code = first;
        // Polls up to 100 times, 50 ms apart, until the screen shows a code different from the
        // first.
        for (int i = 0; i < 100 && code.equals(first); i++) {
            Thread.sleep(50);
            code = phone.waitFor("Tu c\u00f3digo:").split("\n")[2];
        }
        assertNotEquals(first, code);
        // The panel takes the code without its space.
        assertEquals(200, Phone.panel(server, "/panel/pair?code=" + code.replace(" ", ""), null));
        phone.waitFor("\u00a1Listo!");
        assertEquals(Api.token, TokenStore.load());
        phone.press("OK");
        String home = phone.waitFor("Ajustes");
        assertTrue(home, home.contains("WhatsApp (2)\nTelegram (1)\nAsistente IA\nAjustes"));
    }
}
