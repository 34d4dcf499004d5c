package unnamed;

import zt.ZapTijolo;

// Starts pairing.
public class ResetTask implements Runnable {
    final ZapTijolo midlet;

    public ResetTask(ZapTijolo zapTijolo) {
        this.midlet = zapTijolo;
    }
    @Override // Runnable
    public void run() {
        // Starts pairing with no other step.
        ZapTijolo.callStartPairing(this.midlet);
    }
}
