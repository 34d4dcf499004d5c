/*
 * Command listener given a retry step when it is built. The midlet's retry command calls that
 * step's run directly inside the callback, not on a new thread, so a long step holds the callback
 * until it returns. Any other command exits.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import zt.ZapTijolo;

// Retry screen: Reintentar runs the retry step, any other command exits.
public class RetryListener implements CommandListener {
    final ZapTijolo midlet;

    private final Runnable retry;

    public RetryListener(ZapTijolo zapTijolo, Runnable retry) {
        this.midlet = zapTijolo;
        this.retry = retry;
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == ZapTijolo.getRetryCommand(this.midlet)) {
            this.retry.run();
        } else {
            ZapTijolo.callExit(this.midlet);
        }
    }
}
