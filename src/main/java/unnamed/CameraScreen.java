/*
 * Shows the live camera image on this canvas and reports the outcome through its DataCallback:
 * onData with the snapshot bytes, onError with a text, or onDone when cancelled. start must be
 * called to open the camera. The take command grabs a snapshot on a new thread through run, and
 * each path closes the player before calling back. property is a standalone helper for reading
 * system properties.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera viewfinder: shows the camera on the canvas and hands a snapshot to its callback.
 */
public final class CameraScreen extends Canvas implements CommandListener, Runnable {
    private final DataCallback callback;
    private final Command takeCommand = new Command("Hacer foto", Command.OK, 1);
    private final Command cancelCommand = new Command("Cancelar", Command.BACK, 2);
    private Player player;
    private VideoControl video;

    public CameraScreen(DataCallback callback) {
        this.callback = callback;
        addCommand(takeCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /** Returns the system property, or "" when it is absent or refused. */
    public static String property(String key) {
        // Returns "" both for a missing key and for a SecurityException, so callers need no null
        // check.
        try {
            String value = System.getProperty(key);
            return value != null ? value : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    public void start() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            // USE_DIRECT_VIDEO draws the camera picture straight onto this canvas; paint only
            // fills black behind it.
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            video.setVisible(true);
            player.start();
        } catch (Throwable e) {
            fail(e);
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == takeCommand) {
            // The snapshot may take a while, so it runs off the UI thread.
            new Thread(this).start();
        } else {
            // Any command other than take counts as cancel, and it closes the camera before
            // onDone.
            close();
            callback.onDone();
        }
    }

    public void run() {
        try {
            // A null encoding asks the phone for its default snapshot format.
            byte[] photo = video.getSnapshot(null);
            close();
            callback.onData(photo);
        } catch (Throwable e) {
            fail(e);
        }
    }

    private void fail(Throwable e) {
        // A SecurityException means camera access was refused and gets its own message; anything
        // else shows the exception text.
        close();
        callback.onError(e instanceof SecurityException
                ? "Acceso a la c\u00e1mara denegado. Responde \"S\u00ed\" cuando el m\u00f3vil lo pregunte."
                : "No se pudo usar la c\u00e1mara. " + e.toString());
    }

    /**
     * player is nulled after closing, so repeated calls from fail, run and cancel do nothing.
     */
    private synchronized void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
