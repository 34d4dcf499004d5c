package unnamed;

import zt.ZapTijolo;

// Pairs and waits.
public class RefreshTask implements Runnable {
    final ZapTijolo midlet;

    public RefreshTask(ZapTijolo zapTijolo) {
        this.midlet = zapTijolo;
    }
    @Override // Runnable
    public void run() {
        // Pairs, then waits.
        ZapTijolo.callPairAndWait(this.midlet);
    }
}
