/*
 * TimerTask that reads Api.sentBytes on each run and shows it as a 0 to 100 gauge value and a
 * "sent of total KB" label.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import zt.ZapTijolo;

// Polls Api.sentBytes and updates the progress gauge and label.
public class AudioProgressTask extends TimerTask {
    final ZapTijolo midlet;

    private final Gauge gauge;

    private final StringItem label;

    private final long total;

    public AudioProgressTask(ZapTijolo zapTijolo, Gauge gauge, long total, StringItem label) {
        this.midlet = zapTijolo;
        this.gauge = gauge;
        this.total = total;
        this.label = label;
    }

    public void run() {
        long sent = Api.sentBytes;
        // A total of 0 is treated as 1 so nothing divides by zero. 51200 of 102400 bytes gives 50,
        // capped at 100. Sent KB rounds down while total KB rounds up.
        this.gauge.setValue((int) Math.min(100L, (sent * 100) / Math.max(1L, this.total)));
        this.label.setText("Enviando... " + sent / 1024 + " de " + (this.total + 1023) / 1024 + " KB");
    }
}
