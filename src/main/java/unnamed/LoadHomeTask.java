/*
 * Wraps the midlet's home-screen load, called with true, as a Runnable that can be handed to a
 * thread.
 */
package unnamed;

import zt.ZapTijolo;

// Loads the home screen.
public class LoadHomeTask implements Runnable {
    final ZapTijolo midlet;

    public LoadHomeTask(ZapTijolo zapTijolo) {
        this.midlet = zapTijolo;
    }
    @Override
    public void run() {
        ZapTijolo.callLoadHome(this.midlet, true);
    }
}
