/*
 * Timer task that polls the shared Api.sentBytes counter and turns it into a 0–100 gauge value and
 * a KB progress text.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import zt.ZapTijolo;

// Updates the gauge and text while an upload streams bytes.
public class PhotoProgressTask extends TimerTask {
    final ZapTijolo midlet;

    private final Gauge gauge;

    private final StringItem label;

    private final long total;

    public PhotoProgressTask(ZapTijolo zapTijolo, long total, Gauge gauge, StringItem label) {
        this.midlet = zapTijolo;
        this.total = total;
        this.gauge = gauge;
        this.label = label;
    }

    public void run() {
        long sent = Api.sentBytes;
        // Multiplying before dividing keeps precision, and the result is capped at 100, e.g.
        // 150000 of 300000 bytes gives 50; a zero total shows 0 instead of dividing by zero.
        int pct = this.total > 0 ? (int) Math.min(100L, (sent * 100) / this.total) : 0;
        this.gauge.setValue(pct);
        // Integer division truncates, so 150000 bytes shows as 146 KB.
        this.label.setText("Enviando... " + sent / 1024 + " de " + this.total / 1024 + " KB");
    }
}
