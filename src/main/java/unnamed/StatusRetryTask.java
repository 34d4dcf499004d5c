package unnamed;

import zt.ZapTijolo;

// Opens the home screen.
public class StatusRetryTask implements Runnable {
    final ZapTijolo midlet;

    public StatusRetryTask(ZapTijolo zapTijolo) {
        this.midlet = zapTijolo;
    }
    /**
     * Retrying the status only reopens home; no other state is kept.
     */
    @Override
    public void run() {
        // Opens the home screen with the flag set to true.
        ZapTijolo.callOpenHome(this.midlet, true);
    }
}
