/*
 * Checks the home screen: its card labels and counts, moving between cards with keys, a refresh
 * that updates counts, and the hint shown when no service is connected.
 */
package zt;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import standin.Server;
import unnamed.RefreshTask;

public class HomeTest {
    private Server server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void cardsBadgesKeysAndBackgroundRefresh() throws Exception {
        server = Server.start(0, null, new File("stubs/server/seed.txt"));
        Phone phone = Phone.paired(server);
        // The seed gives Telegram one unread message; one more from Marta, picked up by the
        // refresh task run directly, makes it 2.
        Phone.panel(server, "/panel/incoming?c=tg1&from=Marta", "Nos vemos a las 7");
        // What the refresh timer runs every 60 s.
        new RefreshTask(phone.app()).run();
        String home = phone.waitFor("Telegram (2)");
        assertTrue(home, home.contains("WhatsApp (2)\nTelegram (2)\nAsistente IA\nAjustes"));
        // Key -2 moves to the second card and -5 opens it, here Telegram with its Club de lectura
        // chat.
        phone.key(-2);
        phone.key(-5);
        phone.waitFor("Club de lectura");
        phone.press("Atr\u00e1s");
        phone.waitFor("Ajustes");
        phone.key(Canvas.KEY_NUM1);
        phone.waitFor("Trabajo");
    }

    @Test
    public void withNoServiceConnectedTheHintShows() throws Exception {
        // Both services off, so home shows the connect hint instead of any service card.
        server = Server.start(0, null, Phone.seed("account\tLuis", "service\twa\toff", "service\ttg\toff", "ai\t0"));
        String home = Phone.paired(server).waitFor("Ajustes");
        assertTrue(home, home.contains("Conecta tus servicios en el panel:\npanel.example\nAjustes"));
        assertTrue(home, !home.contains("WhatsApp"));
    }
}
