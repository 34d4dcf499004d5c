package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

import zt.ZapTijolo;

// Reloads in the background whichever of home or the chat list is on screen.
public class RefreshTask extends TimerTask {
    final ZapTijolo midlet;

    public RefreshTask(ZapTijolo zapTijolo) {
        this.midlet = zapTijolo;
    }

    public void run() {
        Displayable current = ZapTijolo.getDisplay(this.midlet).getCurrent();
        // Background loads report no failure; any other screen is left alone.
        if (current == null) {
            return;
        }
        if (current == ZapTijolo.getHome(this.midlet)) {
            ZapTijolo.callLoadHome(this.midlet, false);
        } else if (current == ZapTijolo.getChatList(this.midlet)) {
            ZapTijolo.callLoadChats(this.midlet, false);
        }
    }
}
