/*
 * Checks the settings screen: its account and version text, that Actualizar app asks the device to
 * open the download address, and that Desvincular asks first, can be cancelled, and when confirmed
 * returns to pairing with the stored token removed.
 */
package zt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

import standin.Server;
import unnamed.TokenStore;

public class SettingsTest {
    private Server server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void settingsUpdateAndUnpair() throws Exception {
        server = Server.start(0, null, new File("stubs/server/seed.txt"));
        Phone phone = Phone.paired(server);
        phone.key(Canvas.KEY_NUM4);
        // Version 1.0.0 is the MIDlet-Version that Phone.start writes into the JAD.
        String settings = phone.waitFor("Cuenta\nAna P\u00e9rez\nVersi\u00f3n de la app\n1.0.0\nAudio\n");
        assertTrue(settings, settings.contains(" Reproduce: "));
        // MicroEmulator reports the URL that the MIDlet asks the phone to open.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Collects the text of every message MicroEmulator reports from here on.
        Message.addListener((level, title, text, error) -> requests.add(text));
        phone.press("Actualizar app");
        for (int i = 0; i < 50 && requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Exactly one request to open a URL was made, and only this one.
        assertEquals(List.of("MIDlet requests that the device handle the following URL: https://panel.example/baixar/zt.jar"), requests);
        phone.press("Desvincular");
        phone.waitFor("\u00bfDesconectar este m\u00f3vil de tu cuenta?");
        phone.press("Cancelar");
        phone.waitFor("Versi\u00f3n de la app");
        // The second press confirms on the question's screen.
        phone.press("Desvincular");
        phone.press("Desvincular");
        phone.waitFor("Tu c\u00f3digo:");
        assertNull(TokenStore.load());
    }
}
