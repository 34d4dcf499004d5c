/*
 * Uploads a photo with a header to the given URL, using either bytes held in memory or a file
 * path, then cancels the timer it was given. On success it clears the midlet's stored photo bytes
 * and file and reloads messages. On failure the midlet first tries session-error handling, and
 * otherwise an alert returns to the caption box.
 */
package unnamed;

import java.util.Timer;

import zt.ZapTijolo;

// Uploads a photo, then reloads the messages.
public class PhotoUploadTask implements Runnable {
    final ZapTijolo midlet;

    private final byte[] payload;

    private final byte[] header;

    private final String filePath;

    private final Timer timer;

    private final String url;

    public PhotoUploadTask(ZapTijolo zapTijolo, byte[] payload, String url, byte[] header, String filePath, Timer timer) {
        this.midlet = zapTijolo;
        this.payload = payload;
        this.url = url;
        this.header = header;
        this.filePath = filePath;
        this.timer = timer;
    }

    public void run() {
        ApiResponse result;
        try {
            // In-memory bytes take priority, and the file path is read only when no payload was
            // given.
            if (this.payload != null) {
                result = Api.upload(this.url, this.header, this.payload, null, 0L);
            } else {
                result = FileHelper.uploadFile(this.url, this.header, this.filePath);
            }
        } catch (Exception e) {
            result = new ApiResponse();
            result.errorCode = "net";
            result.message = "No se pudo leer la foto. " + e.toString();
        }
        // The timer is cancelled for both outcomes, before the result is shown.
        this.timer.cancel();
        if (!result.ok) {
            if (!ZapTijolo.callHandleSessionError(this.midlet, result)) ZapTijolo.callShowAlert(this.midlet, result.message, ZapTijolo.getCaptionBox(this.midlet));
        } else {
            ZapTijolo.setPhotoBytes(this.midlet, null);
            ZapTijolo.setPhotoFile(this.midlet, null);
            ZapTijolo.callLoadMessages(this.midlet);
        }
    }
}
