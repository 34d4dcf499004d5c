/*
 * Runnable wrapper that restarts pairing through the midlet, so it can be used as a retry step.
 */
package unnamed;

import zt.ZapTijolo;

// Starts pairing.
public class PairRetryTask implements Runnable {
    final ZapTijolo midlet;

    public PairRetryTask(ZapTijolo zapTijolo) {
        this.midlet = zapTijolo;
    }
    @Override
    public void run() {
        ZapTijolo.callStartPairing(this.midlet);
    }
}
