/*
 * Drives a paired phone through the AI question screen against the test server. Key 3 opens the
 * question box. Sending with an empty box leaves the same screen current. The answers number each
 * question within a conversation until "Nuevo chat" starts the count again at 1.
 */
package zt;

import static org.junit.Assert.assertSame;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

import standin.Server;

public class AssistantTest {
    private Server server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void questionsAnswersAndNewChat() throws Exception {
        server = Server.start(0, null, new File("stubs/server/seed.txt"));
        Phone phone = Phone.paired(server);
        phone.key(Canvas.KEY_NUM3);
        phone.waitFor("Pregunta a la IA");
        Displayable box = phone.current();
        phone.press("Enviar");
        // Pressing Enviar with nothing typed must not leave the box.
        assertSame(box, phone.current());
        phone.type("¿Qué tiempo hará mañana?");
        phone.press("Enviar");
        phone.waitFor("IA\n¿Qué tiempo hará mañana?\nPregunta 1 de esta conversación: \"¿Qué tiempo hará mañana?\" tiene 4 palabras.");
        phone.press("Nueva pregunta");
        phone.type("Y pasado");
        phone.press("Enviar");
        // The second question in the same conversation must be numbered 2.
        phone.waitFor("Pregunta 2 de esta conversación");
        phone.press("Nuevo chat");
        phone.waitFor("Pregunta a la IA");
        phone.type("Hola");
        phone.press("Enviar");
        // After "Nuevo chat" the count restarts at 1, and a one-word question gets the singular
        // "palabra".
        phone.waitFor("Pregunta 1 de esta conversación: \"Hola\" tiene 1 palabra.");
    }
}
