/*
 * Asks the player for its preferred audio format and downloads the clip in that format from the
 * /p/aud endpoint. It then passes the bytes and the matching content type to the midlet's player,
 * which returns to the messages form.
 */
package unnamed;

import zt.ZapTijolo;

// Downloads audio and opens the player.
public class AudioDownloadTask implements Runnable {
    final ZapTijolo midlet;

    private final String mediaId;

    public AudioDownloadTask(ZapTijolo midlet, String mediaId) {
        this.midlet = midlet;
        this.mediaId = mediaId;
    }

    public void run() {
        String fmt = AudioPlayer.getPreferredFormat();
        ApiResponse res = Api.request("/p/aud?m=" + this.mediaId + "&f=" + fmt);
        if (res.ok && res.data != null) {
            ZapTijolo.callPlayAudio(this.midlet, res.data, AudioPlayer.contentTypeFor(fmt), ZapTijolo.getMessagesForm(this.midlet));
            return;
        }
        // An ok response with no data still counts as a failure, and the alert then shows a fixed
        // download message instead of the server's message.
        if (!ZapTijolo.callHandleSessionError(this.midlet, res)) ZapTijolo.callShowAlert(this.midlet, res.ok ? "No se pudo descargar el audio." : res.message, ZapTijolo.getMessagesForm(this.midlet));
    }
}
