/*
 * Listener that ignores both the command and the source screen and always asks the midlet to open
 * home with true; the midlet is the only state it holds.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import zt.ZapTijolo;

// Opens the home screen on any command.
public class PairedListener implements CommandListener {
    final ZapTijolo midlet;

    public PairedListener(ZapTijolo midlet) {
        this.midlet = midlet;
    }

    @Override
    public void commandAction(Command cmd, Displayable d) {
        ZapTijolo.callOpenHome(this.midlet, true);
    }
}
