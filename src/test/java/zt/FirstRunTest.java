/*
 * Checks that with nothing listening on the JAD's server, at port 1, the first screen shows the
 * network message and Reintentar makes a new attempt.
 */
package zt;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class FirstRunTest {
    @Test
    public void noServerShowsTheNetMessageAndRetryAsksAgain() throws Exception {
        Phone phone = Phone.start("http://127.0.0.1:1");
        String shown = phone.waitFor("Sin conexi\u00f3n con el servidor.");
        assertTrue(shown, shown.startsWith("MensaFono"));
        Displayable first = phone.current();
        phone.press("Reintentar");
        // Waits up to 5 s (100 × 50 ms) for the screen to be replaced, so the assertion below sees
        // the retry's own screen.
        for (int i = 0; i < 100 && phone.current() == first; i++) {
            Thread.sleep(50);
        }
        phone.waitFor("Sin conexi\u00f3n con el servidor.");
        assertNotSame(first, phone.current());
    }
}
