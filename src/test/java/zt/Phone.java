package zt;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.Server;
import unnamed.HomeScreen;

/** Starts ZapTijolo headless in MicroEmulator and works its screens as a person would. */
final class Phone {
    /** The MIDlet started last; it exits before another starts, as only one runs on a phone. */
    private static Phone last;
    private final Object midlet;

    private Phone(Object midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet with a JAD holding ZT-Server and any further "Name: value" lines. */
    static Phone start(String server, String... jadLines) throws Exception {
        // Ends the previous MIDlet before another starts; its pair generation is raised first.
        if (last != null) {
            ZapTijolo.setPairGeneration(last.app(), ZapTijolo.getPairGeneration(last.app()) + 1);
            last.run(() -> ZapTijolo.callExit(last.app()));
        }
        // The JAD is a temp file removed when the JVM exits; its MIDlet-Version is what Settings
        // shows as the app version.
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Version: 1.0.0\nZT-Server: " + server + "\n");
            for (String line : jadLines) {
                out.write(line + "\n");
            }
        }
        // If the current MIDlet never changes within 5 s (100 × 50 ms), the old one is taken as
        // the new phone.
        Object before = MIDletBridge.getCurrentMIDlet();
        // The FileSystem implementation gives the MIDlet the card that MediaTest fills.
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "zt.ZapTijolo", "--propertiesjad", jad.getPath()});
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == before; i++) {
            Thread.sleep(50);
        }
        last = new Phone(MIDletBridge.getCurrentMIDlet());
        return last;
    }

    /** Starts the MIDlet without a token against the server and pairs it, as far as home. */
    static Phone paired(Server server) throws Exception {
        Phone phone = start("http://127.0.0.1:" + server.port());
        String code = phone.waitFor("Tu c\u00f3digo:").split("\n")[2];
        panel(server, "/panel/pair?code=" + code.replace(" ", ""), null);
        phone.waitFor("\u00a1Listo!");
        phone.press("OK");
        phone.waitFor("Ajustes");
        return phone;
    }

    /** Calls the stand-in's panel as a person at a computer would; a body makes it a POST. */
    static int panel(Server server, String path, String body) throws Exception {
        // Any status comes back, errors included, as getResponseCode does not throw on a 4xx or
        // 5xx answer.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = http.getResponseCode();
        http.disconnect();
        return status;
    }

    /** A seed file for the server stand-in holding these lines (fields separated by tabs). */
    static File seed(String... lines) throws Exception {
        File seed = File.createTempFile("seed", ".txt");
        seed.deleteOnExit();
        // Written as UTF-8 so that accented names such as Vacío are kept.
        try (FileWriter out = new FileWriter(seed, StandardCharsets.UTF_8)) {
            out.write(String.join("\n", lines) + "\n");
        }
        return seed;
    }

    ZapTijolo app() {
        return (ZapTijolo) midlet;
    }

    /** Reads a private field of the MIDlet. */
    Object state(String name) {
        // Fails the test with an AssertionError if ZapTijolo has no such field.
        return field(ZapTijolo.class, midlet, name);
    }

    /** Dismisses the alert on screen. */
    void dismiss() throws Exception {
        Displayable alert = current();
        if (!(alert instanceof Alert)) {
            // Only an alert can be dismissed; any other screen fails with its text.
            throw new AssertionError("no alert on:\n" + screen());
        }
        run(() -> access().commandAction(Alert.DISMISS_COMMAND, alert));
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
    }

    Displayable current() {
        return access().getCurrent();
    }

    /** The title of the current screen and all its text, one piece a line. */
    String screen() {
        Displayable d = current();
        // With nothing on screen, the text is empty.
        StringBuilder text = new StringBuilder(d == null || d.getTitle() == null ? "" : d.getTitle());
        if (d instanceof HomeScreen) {
            // Home's text lives only in its fields, so they are read by reflection.
            text.append('\n').append(field(HomeScreen.class, d, "message")).append('\n').append(field(HomeScreen.class, d, "hint"));
            String[] labels = (String[]) field(HomeScreen.class, d, "labels");
            int[] counts = (int[]) field(HomeScreen.class, d, "counts");
            for (int i = 0; i < labels.length; i++) {
                // A count shows only when above zero: 2 gives "WhatsApp (2)", 0 gives "WhatsApp".
                text.append('\n').append(labels[i]).append(counts[i] > 0 ? " (" + counts[i] + ")" : "");
            }
        } else if (d instanceof Alert) {
            text.append('\n').append(((Alert) d).getString());
        } else if (d instanceof TextBox) {
            text.append('\n').append(((TextBox) d).getString());
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                text.append('\n').append(((List) d).getString(i));
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                // A labelled item gives its label on one line and its text on the next.
                if (item.getLabel() != null) {
                    text.append('\n').append(item.getLabel());
                }
                if (item instanceof StringItem) {
                    text.append('\n').append(((StringItem) item).getText());
                }
            }
        }
        return text.toString();
    }

    /** Waits until the screen shows the text, and returns the whole screen. */
    String waitFor(String wanted) throws InterruptedException {
        // Polls every 50 ms for up to 300 tries, about 15 s, then fails with the screen as it
        // reads at that moment.
        for (int i = 0; i < 300; i++) {
            String shown = screen();
            // A plain substring match, so the wanted text may span several lines joined with \n.
            if (shown.contains(wanted)) {
                return shown;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("\"" + wanted + "\" never showed; the screen reads:\n" + screen());
    }

    /** Presses the command with this label on the current screen. */
    void press(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            // Only the first command with exactly this label is pressed.
            if (((Command) c).getLabel().equals(label)) {
                run(() -> access().commandAction((Command) c, d));
                return;
            }
        }
        throw new AssertionError("no command " + label + " on:\n" + screen());
    }

    /** Chooses the entry of the current list that starts with the text. */
    void choose(String text) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // The first entry starting with the text is taken, so "* Mamá" picks the unread line.
            if (list.getString(i).startsWith(text)) {
                // The entry is selected before SELECT_COMMAND so that the MIDlet reads it as the
                // chosen index.
                list.setSelectedIndex(i, true);
                run(() -> access().commandAction(List.SELECT_COMMAND, list));
                return;
            }
        }
        throw new AssertionError("no entry " + text + " on:\n" + screen());
    }

    /** Presses the form's button with this text. */
    void pressButton(String text) throws Exception {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem && text.equals(((StringItem) item).getText())) {
                // The button's default command is read from Item's private field and given to the
                // MIDlet, which must be the item's ItemCommandListener.
                Command c = (Command) field(Item.class, item, "defaultCommand");
                run(() -> ((ItemCommandListener) midlet).commandAction(c, item));
                return;
            }
        }
        throw new AssertionError("no button " + text + " on:\n" + screen());
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of giving null.
            throw new AssertionError(e);
        }
    }

    void type(String text) {
        ((TextBox) current()).setString(text);
    }

    void key(int keyCode) throws Exception {
        run(() -> access().keyPressed(keyCode));
    }

    /** Runs a press on this thread, as MicroEmulator's window runs it on the AWT thread. */
    private void run(Runnable action) throws InterruptedException {
        // The 100 ms pause gives the MIDlet's own threads time to act before the next step.
        action.run();
        Thread.sleep(100);
    }
}
