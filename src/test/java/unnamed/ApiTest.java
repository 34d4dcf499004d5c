/*
 * Exercises Api against a local test Server started from a seed file, one server per test
 * instance, stopped after each test. The tests cover the pairing exchange and error fields, text
 * with newlines, tabs and backslashes coming back whole, and the "net" error when nothing is
 * listening. Api.serverUrl and Api.token are static, so the constructor resets both for each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import standin.Server;

public class ApiTest {
    private final Server server;

    public ApiTest() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through port() to build the
        // URL.
        server = Server.start(0, null, new File("stubs/server/seed.txt"));
        Api.serverUrl = "http://127.0.0.1:" + server.port();
        Api.token = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pairingAnswersAndErrorsAreRead() throws Exception {
        ApiResponse start = Api.requestWith("/p/pair/start", "Nokia");
        assertTrue(start.ok);
        assertEquals(2, start.lines.length);
        // Before the code is entered on the panel, claiming returns a retryable "wait" error with
        // the prompt as its message.
        ApiResponse waiting = Api.requestWith("/p/pair/claim", start.line(1));
        assertFalse(waiting.ok);
        assertTrue(waiting.retry);
        assertEquals("wait", waiting.errorCode);
        assertEquals("Introduce el c\u00f3digo en el panel.", waiting.message);
        HttpURLConnection panel = (HttpURLConnection) new URL(Api.serverUrl + "/panel/pair?code=" + start.line(0)).openConnection();
        assertEquals(200, panel.getResponseCode());
        ApiResponse claim = Api.requestWith("/p/pair/claim", start.line(1));
        assertTrue(claim.ok);
        assertEquals("", claim.errorCode);
        assertEquals("", claim.line(5));
        // The claimed token has not been set on Api yet, so an authenticated request is refused
        // with a non-retryable "auth" error.
        ApiResponse refused = Api.request("/p/home");
        assertFalse(refused.ok);
        assertFalse(refused.retry);
        assertEquals("auth", refused.errorCode);
        Api.token = claim.line(0);
        ApiResponse nothing = Api.requestWith("/p/ai/clear", "");
        assertTrue(nothing.ok);
        assertEquals(0, nothing.lines.length);
    }

    @Test
    public void escapedFieldsComeBackWhole() throws Exception {
        String text = "l\u00ednea 1\nl\u00ednea\t2 \\ fin\n";
        HttpURLConnection panel = (HttpURLConnection) new URL(Api.serverUrl + "/panel/incoming?c=tg1&from=Pablo").openConnection();
        panel.setDoOutput(true);
        // The text is posted encoded with Api.encodeText and read back with splitFields and field,
        // so the check covers both directions of the escaping.
        panel.getOutputStream().write(Api.encodeText(text));
        assertEquals(200, panel.getResponseCode());
        ApiResponse start = Api.requestWith("/p/pair/start", "Nokia");
        new URL(Api.serverUrl + "/panel/pair?code=" + start.line(0)).openConnection().getInputStream().close();
        Api.token = Api.requestWith("/p/pair/claim", start.line(1)).line(0);
        ApiResponse chat = Api.request("/p/msgs?c=tg1");
        // The answer must have four lines, and the fourth holds the incoming message's fields,
        // with the sender at index 2 and the text at index 3.
        assertEquals(4, chat.lines.length);
        String[] fields = Api.splitFields(chat.line(3));
        assertEquals(6, fields.length);
        assertEquals("Pablo", Api.field(fields, 2));
        assertEquals(text, Api.field(fields, 3));
        // Reading past the six fields gives an empty string, not an error.
        assertEquals("", Api.field(fields, 6));
    }

    @Test
    public void noServerGivesNet() {
        // Stopping the server first makes the request fail at connection, which Api reports with
        // code "net".
        server.stop();
        ApiResponse response = Api.request("/p/home");
        assertFalse(response.ok);
        assertEquals("net", response.errorCode);
        assertTrue(response.message, response.message.startsWith("Sin conexi\u00f3n con el servidor."));
    }
}
