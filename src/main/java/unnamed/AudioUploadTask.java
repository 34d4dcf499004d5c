/*
 * Runnable that uploads a recording, either from memory or from a file path, and then stops the
 * progress timer. On failure it shows the error; on success it clears the stored recording and
 * reloads the messages.
 */
package unnamed;

import java.util.Timer;

import zt.ZapTijolo;

// Uploads a recording, then reloads the messages.
public class AudioUploadTask implements Runnable {
    final ZapTijolo midlet;

    private final byte[] bytes;

    private final String path;

    private final Timer timer;

    private final String url;

    public AudioUploadTask(ZapTijolo zapTijolo, byte[] bytes, String url, String path, Timer timer) {
        this.midlet = zapTijolo;
        this.bytes = bytes;
        this.url = url;
        this.path = path;
        this.timer = timer;
    }

    public void run() {
        ApiResponse result;
        try {
            // The empty but non-null header is needed, because Api.send writes a body only when a
            // header is given.
            if (this.bytes != null) {
                result = Api.upload(this.url, new byte[0], this.bytes, null, 0L);
            } else {
                result = FileHelper.uploadFile(this.url, new byte[0], this.path);
            }
        } catch (Exception e) {
            result = new ApiResponse();
            result.errorCode = "net";
            result.message = "No se pudo leer la grabación. " + e.toString();
        }
        // The progress timer stops before any screen changes, whatever the outcome.
        this.timer.cancel();
        if (!result.ok) {
            // A session error is handled by the midlet first. Otherwise the alert returns the user
            // to the audio review form.
            if (!ZapTijolo.callHandleSessionError(this.midlet, result)) ZapTijolo.callShowAlert(this.midlet, result.message, ZapTijolo.getAudioReviewForm(this.midlet));
        } else {
            // Dropping both references lets the recording's memory be reclaimed before the
            // messages load.
            ZapTijolo.setRecordedBytes(this.midlet, null);
            ZapTijolo.setRecordedPath(this.midlet, null);
            System.gc();
            ZapTijolo.callLoadMessages(this.midlet);
        }
    }
}
