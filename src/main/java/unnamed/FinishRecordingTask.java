/*
 * Runnable that stops the recorder and, unless the take is empty, stores the bytes and their MIME
 * type on the midlet. It then shows a review form whose commands the midlet handles.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import zt.ZapTijolo;

// Builds the review form for a finished recording.
public class FinishRecordingTask implements Runnable {
    final ZapTijolo midlet;

    private final int seconds;

    private final AudioRecorder recorder;

    public FinishRecordingTask(ZapTijolo zapTijolo, AudioRecorder recorder, int seconds) {
        this.midlet = zapTijolo;
        this.recorder = recorder;
        this.seconds = seconds;
    }

    public void run() {
        // getBytes stops and releases the recorder, and returns null when stopping fails.
        byte[] data = this.recorder.getBytes();
        // Under 100 bytes or under one second counts as nothing recorded, and the user goes back
        // to the messages form.
        if (data == null || data.length < 100 || this.seconds < 1) {
            ZapTijolo.callShowAlert(this.midlet, "No se ha grabado nada. Reintenta hablando cerca del micrófono.", ZapTijolo.getMessagesForm(this.midlet));
            return;
        }
        ZapTijolo.setRecordedBytes(this.midlet, data);
        // The MIME type follows recorder.amr, which start set to true only when the AMR capture
        // opened.
        ZapTijolo.setRecordedType(this.midlet, this.recorder.amr ? "audio/amr" : "audio/x-wav");
        Form form = new Form("Audio grabado");
        // The size rounds up to whole KB, so 1025 bytes shows as 2 KB.
        form.append(new StringItem(null, ZapTijolo.formatTimeOf(this.seconds) + " (" + (data.length + 1023) / 1024 + " KB). ¿Enviar ahora?"));
        form.addCommand(ZapTijolo.getSendCommand(this.midlet));
        form.addCommand(ZapTijolo.getListenFirstCommand(this.midlet));
        form.addCommand(ZapTijolo.getRecordAgainCommand(this.midlet));
        form.addCommand(ZapTijolo.getCancelCommand(this.midlet));
        form.setCommandListener(this.midlet);
        ZapTijolo.setAudioReviewForm(this.midlet, form);
        ZapTijolo.getDisplay(this.midlet).setCurrent(form);
    }
}
