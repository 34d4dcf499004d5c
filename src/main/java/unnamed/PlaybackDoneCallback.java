/*
 * Forwards the player's result to the midlet's playback-done handler. A null result is replaced
 * with a fixed finished message, so the handler always receives text.
 */
package unnamed;

import zt.ZapTijolo;

// Reports the end of playback.
class PlaybackDoneCallback implements PlaybackCallback {
    final PlayAudioTask task;

    PlaybackDoneCallback(PlayAudioTask task) {
        this.task = task;
    }

    @Override
    public void onResult(String err) {
        ZapTijolo zapTijolo = PlayAudioTask.midletOf(this.task);
        String message;
        if (err == null) {
            message = "Audio terminado.";
        } else {
            message = err;
        }
        ZapTijolo.callOnPlaybackDone(zapTijolo, message);
    }
}
