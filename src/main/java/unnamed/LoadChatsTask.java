package unnamed;

import zt.ZapTijolo;

// Loads the chat list of the chosen service.
public class LoadChatsTask implements Runnable {
    final ZapTijolo midlet;

    public LoadChatsTask(ZapTijolo zapTijolo) {
        this.midlet = zapTijolo;
    }

    public void run() {
        // Only forwards to the midlet's chat load, with the flag true.
        ZapTijolo.callLoadChats(this.midlet, true);
    }
}
