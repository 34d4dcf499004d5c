/*
 * Handles the unpair confirmation. The command passed in as confirm clears the token both in the
 * record store and in Api.token, stops the refresh timer and starts pairing. Any other command
 * goes back to the settings form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import zt.ZapTijolo;

// Unpair confirmation: the confirm command forgets the token and pairs again.
public class UnpairListener implements CommandListener {
    final ZapTijolo midlet;

    private final Command confirm;

    public UnpairListener(ZapTijolo zapTijolo, Command confirm) {
        this.midlet = zapTijolo;
        this.confirm = confirm;
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == this.confirm) {
            // Saving null writes an empty record, which TokenStore.load reads back as null, so a
            // restart finds no key.
            TokenStore.save(null);
            Api.token = null;
            ZapTijolo.callStopRefreshTimer(this.midlet);
            ZapTijolo.callStartPairing(this.midlet);
        } else {
            ZapTijolo.getDisplay(this.midlet).setCurrent(ZapTijolo.getSettingsForm(this.midlet));
        }
    }
}
