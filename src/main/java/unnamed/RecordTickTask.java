/*
 * Recording-timer task that asks the midlet to update the recording on each tick, reaching the
 * midlet through the starting task.
 */
package unnamed;

import java.util.TimerTask;

import zt.ZapTijolo;

// Periodically updates the recording progress.
class RecordTickTask extends TimerTask {
    final RecordStartTask recordStartTask;

    RecordTickTask(RecordStartTask recordStartTask) {
        this.recordStartTask = recordStartTask;
    }

    @Override
    public void run() {
        ZapTijolo.callUpdateRecording(RecordStartTask.midletOf(this.recordStartTask));
    }
}
