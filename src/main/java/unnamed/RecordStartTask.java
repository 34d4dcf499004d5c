/*
 * Starts the recorder, then under the midlet's record lock checks that it is still the midlet's
 * current recorder before changing any state. On success it sets the time limit and start time and
 * starts a ticking timer, then sets the gauge maximum to the limit and adds the stop command. If
 * start returns an error, it clears the recorder and shows an alert.
 */
package unnamed;

import java.util.Timer;

import zt.ZapTijolo;

// Starts recording and the progress timer.
public class RecordStartTask implements Runnable {
    final ZapTijolo midlet;

    private final AudioRecorder recorder;

    public RecordStartTask(ZapTijolo zapTijolo, AudioRecorder recorder) {
        this.midlet = zapTijolo;
        this.recorder = recorder;
    }

    static ZapTijolo midletOf(RecordStartTask recordStartTask) {
        return recordStartTask.midlet;
    }

    public void run() {
        String err = this.recorder.start();
        // The check and the state writes share one lock, so they cannot interleave with other code
        // that holds it.
        synchronized (ZapTijolo.getRecordLock(this.midlet)) {
            if (ZapTijolo.getRecorder(this.midlet) != this.recorder) {
                // Another recording replaced this one meanwhile.
                this.recorder.cancel();
                return;
            } else if (err != null) {
                ZapTijolo.setRecorder(this.midlet, null);
            } else {
                // AMR recordings get a limit of 120 and others 30, and the gauge maximum below is
                // set to this value.
                ZapTijolo.setRecordLimit(this.midlet, this.recorder.amr ? 120 : 30);
                ZapTijolo.setRecordStart(this.midlet, System.currentTimeMillis());
                ZapTijolo.setRecordTimer(this.midlet, new Timer());
                // The first tick runs immediately (delay 0) and then every 500 ms.
                ZapTijolo.getRecordTimer(this.midlet).schedule(new RecordTickTask(this), 0L, 500L);
            }
        }
        // The alert and form changes run outside the lock.
        if (err != null) {
            ZapTijolo.callShowAlert(this.midlet, err, ZapTijolo.getMessagesForm(this.midlet));
            return;
        }
        ZapTijolo.getRecordGauge(this.midlet).setMaxValue(ZapTijolo.getRecordLimit(this.midlet));
        ZapTijolo.getRecordForm(this.midlet).addCommand(ZapTijolo.getStopCommand(this.midlet));
    }
}
