/*
 * Runs the size check for a photo chosen from the file list. A read failure, an empty file or one
 * over 4 MB (4194304 bytes) shows an alert that returns to the file list. An accepted file is
 * recorded on the midlet as a path with no bytes in memory, together with its size, and then the
 * caption step starts.
 */
package unnamed;

import zt.ZapTijolo;

// Checks the chosen photo file and continues to the caption step.
public class ReadPhotoTask implements Runnable {
    final ZapTijolo midlet;

    private final String path;

    public ReadPhotoTask(ZapTijolo zapTijolo, String path) {
        this.midlet = zapTijolo;
        this.path = path;
    }

    public void run() {
        long size;
        try {
            size = FileHelper.fileSize(this.path);
        } catch (Exception e) {
            ZapTijolo.callShowAlert(this.midlet, "No se pudo leer la foto. " + e.toString(), ZapTijolo.getFileList(this.midlet));
            return;
        }
        if (size <= 0) {
            ZapTijolo.callShowAlert(this.midlet, "Archivo vacío.", ZapTijolo.getFileList(this.midlet));
        } else if (size > 4194304L) {
            // A file of exactly 4194304 bytes is still accepted.
            ZapTijolo.callShowAlert(this.midlet, "Foto demasiado grande (máx. 4 MB).", ZapTijolo.getFileList(this.midlet));
        } else {
            ZapTijolo.setPhotoFile(this.midlet, this.path);
            // Clearing the bytes marks the photo as read from a file, the opposite of the camera
            // path, which keeps the bytes and sets a null file.
            ZapTijolo.setPhotoBytes(this.midlet, null);
            ZapTijolo.setPhotoSize(this.midlet, size);
            ZapTijolo.callAskCaption(this.midlet, size);
        }
    }
}
