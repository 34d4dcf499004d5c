/*
 * Runnable that opens the home screen by calling ZapTijolo.callOpenHome on its midlet with true.
 */
package unnamed;

import zt.ZapTijolo;

// Opens the home screen.
public class HomeRetryTask implements Runnable {
    final ZapTijolo midlet;

    public HomeRetryTask(ZapTijolo midlet) {
        this.midlet = midlet;
    }
    @Override
    public void run() {
        ZapTijolo.callOpenHome(this.midlet, true);
    }
}
