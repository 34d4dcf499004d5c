package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Records from the microphone into memory, as AMR where the phone offers it.
 */
public final class AudioRecorder {
    /** True when the recording is AMR, false for the phone's plain format (WAV). */
    public boolean amr;
    private Player player;
    private RecordControl control;
    private ByteArrayOutputStream output;

    /** Starts recording; returns null or an error text. */
    public synchronized String start() {
        try {
            try {
                player = Manager.createPlayer("capture://audio?encoding=amr");
                amr = true;
            } catch (MediaException e) {
                player = Manager.createPlayer("capture://audio");
                amr = false;
            }
            // The stream must be set before startRecord, and recording starts before the player
            // runs.
            player.realize();
            control = (RecordControl) player.getControl("RecordControl");
            output = new ByteArrayOutputStream();
            control.setRecordStream(output);
            control.startRecord();
            player.start();
            return null;
        } catch (SecurityException e) {
            cancel();
            return "Acceso al micr\u00f3fono denegado. Responde \"S\u00ed\" cuando el m\u00f3vil lo pregunte.";
        } catch (Throwable e) {
            cancel();
            return "No se pudo grabar. " + e.toString();
        }
    }

    /** Stops and returns the recording, or null. */
    public synchronized byte[] getBytes() {
        if (control == null) {
            return null;
        }
        try {
            control.stopRecord();
            control.commit();
            return output.toByteArray();
        } catch (Throwable e) {
            return null;
        } finally {
            cancel();
        }
    }

    /**
     * Can be called more than once; later calls do nothing.
     */
    public synchronized void cancel() {
        control = null;
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
