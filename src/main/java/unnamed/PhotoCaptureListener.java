package unnamed;

import zt.ZapTijolo;

// Stores received photo data and continues to the caption step.
public class PhotoCaptureListener implements DataCallback {
    final ZapTijolo midlet;

    public PhotoCaptureListener(ZapTijolo midlet) {
        this.midlet = midlet;
    }

    @Override
    public void onData(byte[] data) {
        // Bytes in memory and a null file mark this photo as held in memory, not read from a file.
        ZapTijolo.setPhotoBytes(this.midlet, data);
        ZapTijolo.setPhotoFile(this.midlet, null);
        // The size passed on is the length of the received array.
        ZapTijolo.setPhotoSize(this.midlet, data.length);
        // The caption step gets the same byte count just stored.
        ZapTijolo.callAskCaption(this.midlet, data.length);
    }

    @Override
    public void onError(String msg) {
        // The messages form is passed as the screen behind the alert, so capture errors return
        // there.
        ZapTijolo.callShowAlert(this.midlet, msg, ZapTijolo.getMessagesForm(this.midlet));
    }

    @Override
    public void onDone() {
        // Called when the camera closes without a photo, this returns to the messages form.
        ZapTijolo.getDisplay(this.midlet).setCurrent(ZapTijolo.getMessagesForm(this.midlet));
    }
}
