/*
 * Wraps the midlet's pairing run as a Runnable; unlike the retry task, it runs pairing rather than
 * starting it.
 */
package unnamed;

import zt.ZapTijolo;

// Pairs and waits.
public class PairStartTask implements Runnable {
    final ZapTijolo midlet;

    public PairStartTask(ZapTijolo zapTijolo) {
        this.midlet = zapTijolo;
    }
    @Override
    public void run() {
        ZapTijolo.callRunPairing(this.midlet);
    }
}
