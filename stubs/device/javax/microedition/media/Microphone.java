/*
 * Part of the stand-in for the phone's camera, microphone and speaker (see Manager): the
 * microphone. It records PCM while recording and started; commit writes a WAV as long as the time
 * recorded, holding a computed tone.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.media.control.RecordControl;

final class Microphone extends StandInPlayer implements RecordControl {
    private static final int RATE = 8000;
    private OutputStream stream;
    private long recorded;
    private long since = -1;

    public Control getControl(String type) {
        return type.endsWith("RecordControl") ? this : null;
    }

    public synchronized void setRecordStream(OutputStream stream) {
        this.stream = stream;
    }

    /**
     * Counts time even while the player is stopped; in JSR-135 recording waits until the player is
     * started.
     */
    public synchronized void startRecord() {
        if (since < 0) {
            since = System.currentTimeMillis();
        }
    }

    public synchronized void stopRecord() {
        if (since >= 0) {
            recorded += System.currentTimeMillis() - since;
            since = -1;
        }
    }

    public synchronized void commit() throws IOException {
        stopRecord();
        stream.write(tone(recorded));
        stream.flush();
    }

    /** A 440 Hz tone of the given length, as 8 kHz 16-bit mono WAV. */
    static byte[] tone(long millis) {
        int samples = (int) (millis * RATE / 1000);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        return wav.array();
    }
}
