/*
 * Stand-in for the phone's camera, microphone and speaker. MicroEmulator's own Manager captures
 * nothing and plays only through a sound card, which these machines lack; this class comes before
 * MicroEmulator's jar on the class path. Its plain players: the speaker plays a WAV for its length
 * and then reports its end, the microphone records PCM into a WAV through RecordControl (no AMR),
 * and the camera draws a picture for a snapshot through VideoControl.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private static final String WAV = "audio/x-wav";

    private Manager() {
    }

    /** The content types its players take. */
    public static String[] getSupportedContentTypes(String protocol) {
        // The protocol is ignored and WAV always listed; JSR-135 lists only the types for the
        // protocol given.
        return new String[] {WAV};
    }

    /** The microphone (capture://audio) or the camera (capture://video). */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals("capture://audio") || locator.equals("capture://audio?encoding=pcm")) {
            return new Microphone();
        }
        if (locator.equals("capture://video")) {
            return new Camera();
        }
        throw new MediaException("Unsupported locator: " + locator);
    }

    /** The speaker, for a WAV. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!WAV.equals(type) && !"audio/wav".equals(type)) {
            throw new MediaException("Unsupported content type: " + type);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = stream.read(buffer); read >= 0; read = stream.read(buffer)) {
            data.write(buffer, 0, read);
        }
        return new Speaker(data.toByteArray());
    }
}
