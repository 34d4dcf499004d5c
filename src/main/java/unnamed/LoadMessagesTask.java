package unnamed;

import zt.ZapTijolo;

// Loads the messages of the open chat.
public class LoadMessagesTask implements Runnable {
    final ZapTijolo midlet;

    public LoadMessagesTask(ZapTijolo zapTijolo) {
        this.midlet = zapTijolo;
    }

    public void run() {
        // Keeps no state of its own beyond the midlet; each run reloads.
        ZapTijolo.callLoadMessages(this.midlet);
    }
}
