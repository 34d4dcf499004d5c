/*
 * Handles the commands on the pairing screen. The midlet's new-code command starts pairing again.
 * Every other command raises the midlet's pair generation by one and only then calls exit, so the
 * new generation is already set when exit runs.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import zt.ZapTijolo;

// Pairing screen: new code or exit.
public class PairFormListener implements CommandListener {
    final ZapTijolo midlet;

    public PairFormListener(ZapTijolo midlet) {
        this.midlet = midlet;
    }

    @Override
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == ZapTijolo.getNewCodeCommand(this.midlet)) {
            ZapTijolo.callStartPairing(this.midlet);
        } else {
            ZapTijolo.setPairGeneration(this.midlet, ZapTijolo.getPairGeneration(this.midlet) + 1);
            ZapTijolo.callExit(this.midlet);
        }
    }
}
