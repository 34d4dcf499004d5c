/*
 * Runnable that calls cancel on the given recorder, closing its player, so a later getBytes on it
 * returns null.
 */
package unnamed;

import zt.ZapTijolo;

// Cancels a recording.
public class CancelRecordingTask implements Runnable {
    final ZapTijolo midlet;

    private final AudioRecorder recorder;

    public CancelRecordingTask(ZapTijolo zapTijolo, AudioRecorder recorder) {
        this.midlet = zapTijolo;
        this.recorder = recorder;
    }

    public void run() {
        this.recorder.cancel();
    }
}
