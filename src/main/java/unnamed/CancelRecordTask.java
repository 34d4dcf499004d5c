package unnamed;

import zt.ZapTijolo;

// Cancels a recording.
public class CancelRecordTask implements Runnable {
    final ZapTijolo midlet;

    private final AudioRecorder recorder;

    public CancelRecordTask(ZapTijolo zapTijolo, AudioRecorder recorder) {
        this.midlet = zapTijolo;
        this.recorder = recorder;
    }

    public void run() {
        // Cancels only the recorder it was given.
        this.recorder.cancel();
    }
}
