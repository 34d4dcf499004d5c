/*
 * Exercises the WhatsApp chat list and a chat's screen end to end: each test starts a server from
 * the seed file, pairs a Phone with it, opens the list with key 1 and reads or presses what a user
 * would. The server field is set by each test or helper and stopped after every test, so it must
 * be assigned before anything can fail. Checks cover list order and marks, the cursor across a
 * refresh, empty cases, marking a chat read, and sending a reply with its message id.
 */
package zt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import standin.Server;
import unnamed.Api;
import unnamed.RefreshTask;

public class ChatTest {
    private Server server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the server on a free port (0) with the shared seed and pairs a fresh phone with it,
     * leaving home on screen.
     */
    private Phone pairedWithSeed() throws Exception {
        server = Server.start(0, null, new File("stubs/server/seed.txt"));
        return Phone.paired(server);
    }

    @Test
    public void chatListNewestFirstAndBackgroundRefreshKeepsTheCursor() throws Exception {
        Phone phone = pairedWithSeed();
        phone.key(Canvas.KEY_NUM1);
        String list = phone.waitFor("Trabajo");
        // Each list entry can span two lines, the name with its time and then a preview; Mamá
        // comes first with the unread mark "*" and a count of 2, then Trabajo.
        assertTrue(list, list.matches("WhatsApp\n\\* Mam\u00e1 \\(2\\) \\d\\d:\\d\\d\n\\[Audio\\]\nTrabajo \\d\\d:\\d\\d\nReuni\u00f3n ma\u00f1ana a las 9\\."));
        ((List) phone.current()).setSelectedIndex(1, true);
        // A new message arrives in chat wa2 on the server; running the refresh task directly does
        // what its timer would, without waiting for it.
        Phone.panel(server, "/panel/incoming?c=wa2&from=Luis", "Cambio de sala");
        new RefreshTask(phone.app()).run();
        phone.waitFor("Cambio de sala");
        // The list is rebuilt with the new text, yet the selection stays on the second entry
        // chosen above.
        assertEquals(1, ((List) phone.current()).getSelectedIndex());
    }

    @Test
    public void noChatsAndNoMessagesAreSaid() throws Exception {
        // Seeds one WhatsApp chat with no messages and no Telegram chats at all.
        server = Server.start(0, null, Phone.seed("account\tLuis", "service\twa\ton", "service\ttg\ton", "ai\t0",
                "chat\twa\twa9\tVac\u00edo"));
        Phone phone = Phone.paired(server);
        // Moves the home selection onto the Telegram card, which this seed leaves without chats.
        phone.key(-2);
        phone.press("Elegir");
        phone.waitFor("A\u00fan no hay chats.");
        phone.dismiss();
        phone.press("Atr\u00e1s");
        phone.key(Canvas.KEY_NUM1);
        phone.waitFor("Vac\u00edo");
        phone.choose("Vac\u00edo");
        phone.waitFor("No hay mensajes recientes.");
    }

    @Test
    public void readingAChatShowsItsMessagesAndMarksItRead() throws Exception {
        Phone phone = pairedWithSeed();
        phone.key(Canvas.KEY_NUM1);
        phone.waitFor("Trabajo");
        phone.choose("* Mam\u00e1");
        String chat = phone.waitFor("Reproducir");
        // (?s) lets dots span lines; own messages start with ">> Tú", the photo shows its "Ver
        // foto" button and the voice note an empty caption line before "Reproducir".
        assertTrue(chat, chat.matches("(?s)Mam\u00e1\nMam\u00e1 \\d\\d:\\d\\d\n\u00bfVienes el domingo a comer\\?\n>> T\u00fa \\d\\d:\\d\\d\n"
                + "S\u00ed, llego a las dos\\.\nMam\u00e1 \\d\\d:\\d\\d\nMira qu\u00e9 flores\nVer foto\nMam\u00e1 \\d\\d:\\d\\d\n\nReproducir"));
        phone.press("Atr\u00e1s");
        String list = phone.waitFor("Trabajo");
        // The "* " unread mark is gone from Mamá once the chat has been opened.
        assertTrue(list, list.startsWith("WhatsApp\nMam\u00e1 "));
    }

    /**
     * Leaves the reply text box of the Trabajo chat on screen.
     */
    private Phone replyingAtWork() throws Exception {
        Phone phone = pairedWithSeed();
        phone.key(Canvas.KEY_NUM1);
        phone.waitFor("Trabajo");
        phone.choose("Trabajo");
        phone.waitFor("Reuni\u00f3n");
        phone.press("Responder");
        return phone;
    }

    @Test
    public void replyIsStoredOnceAndEmptyTextSendsNothing() throws Exception {
        Phone phone = replyingAtWork();
        TextBox box = (TextBox) phone.current();
        // Blanks alone count as empty: the same box stays current and nothing is sent.
        phone.type("   ");
        phone.press("Enviar");
        assertSame(box, phone.current());
        phone.type("All\u00ed estar\u00e9");
        // The id the MIDlet picked for this reply, read before sending so the resend below can
        // reuse it.
        String id = (String) phone.state("replyId");
        phone.press("Enviar");
        phone.waitFor(">> T\u00fa");
        // The same message id sent again, as a resend after a lost answer would, is not stored twice.
        assertTrue(Api.requestWith("/p/send?c=wa2&id=" + id, "All\u00ed estar\u00e9").ok);
        phone.press("Actualizar");
        String chat = phone.waitFor("All\u00ed estar\u00e9");
        // Equal first and last positions mean the text shows exactly once.
        assertEquals(chat, chat.indexOf("All\u00ed estar\u00e9"), chat.lastIndexOf("All\u00ed estar\u00e9"));
    }

    @Test
    public void failedSendKeepsTheBoxAndItsId() throws Exception {
        Phone phone = replyingAtWork();
        phone.type("Voy");
        Object id = phone.state("replyId");
        TextBox box = (TextBox) phone.current();
        // With the server down the send fails, and the box, its text and its id must all survive
        // for a retry.
        server.stop();
        phone.press("Enviar");
        phone.waitFor("Sin conexi\u00f3n con el servidor.");
        phone.dismiss();
        assertSame(box, phone.current());
        assertEquals("Voy", box.getString());
        assertEquals(id, phone.state("replyId"));
    }
}
