/*
 * Checks a recording file picked from the list and, if it is accepted, stores it on the midlet and
 * shows a confirmation form with send and cancel commands handled by the midlet. A file whose size
 * cannot be read, that is empty or that exceeds 2 MB (2097152 bytes) gives an alert returning to
 * the file list. An accepted file gets a new audio id and is recorded by path with no bytes in
 * memory, and the form is stored on the midlet before it is shown.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import zt.ZapTijolo;

// Checks a recording file and asks whether to send it.
public class ReadRecordingTask implements Runnable {
    final ZapTijolo midlet;

    private final String label;

    private final String path;

    public ReadRecordingTask(ZapTijolo zapTijolo, String path, String label) {
        this.midlet = zapTijolo;
        this.path = path;
        this.label = label;
    }

    public void run() {
        long size;
        try {
            size = FileHelper.fileSize(this.path);
        } catch (Exception e) {
            ZapTijolo.callShowAlert(this.midlet, "No se pudo leer la grabación. " + e.toString(), ZapTijolo.getFileList(this.midlet));
            return;
        }
        if (size <= 0) {
            ZapTijolo.callShowAlert(this.midlet, "Archivo vacío.", ZapTijolo.getFileList(this.midlet));
        } else if (size > 2097152L) {
            ZapTijolo.callShowAlert(this.midlet, "Grabación demasiado grande (máx. 2 MB).", ZapTijolo.getFileList(this.midlet));
        } else {
            // The id joins the current time in base 36 with the low 16 bits of a random int in
            // base 36; masking with 0xffff keeps that part non-negative, at most "1ekf".
            ZapTijolo.setAudioId(this.midlet, Long.toString(System.currentTimeMillis(), 36) + Integer.toString(ZapTijolo.getRandom(this.midlet).nextInt() & 0xffff, 36));
            ZapTijolo.setRecordedBytes(this.midlet, null);
            ZapTijolo.setRecordedPath(this.midlet, this.path);
            ZapTijolo.setRecordedSize(this.midlet, size);
            Form form = new Form("Enviar grabación");
            // The size is rounded up to whole KB, e.g. (1500 + 1023) / 1024 shows 1500 bytes as 2
            // KB.
            form.append(new StringItem(null, this.label + " (" + (size + 1023) / 1024 + " KB). ¿Enviar como mensaje de voz?"));
            form.addCommand(ZapTijolo.getSendCommand(this.midlet));
            form.addCommand(ZapTijolo.getCancelCommand(this.midlet));
            form.setCommandListener(this.midlet);
            ZapTijolo.setAudioReviewForm(this.midlet, form);
            ZapTijolo.getDisplay(this.midlet).setCurrent(form);
        }
    }
}
