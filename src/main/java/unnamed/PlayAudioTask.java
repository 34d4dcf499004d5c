/*
 * Starts playback through the midlet's audio player and passes a callback that reports when
 * playback ends.
 */
package unnamed;

import zt.ZapTijolo;

// Plays audio data and reports when playback ends.
public class PlayAudioTask implements Runnable {
    final ZapTijolo midlet;

    private final String mime;

    private final byte[] data;

    public PlayAudioTask(ZapTijolo zapTijolo, byte[] data, String mime) {
        this.midlet = zapTijolo;
        this.data = data;
        this.mime = mime;
    }

    /**
     * Lets PlaybackDoneCallback reach the midlet.
     */
    static ZapTijolo midletOf(PlayAudioTask task) {
        return task.midlet;
    }

    public void run() {
        String err = ZapTijolo.getAudioPlayer(this.midlet).play(this.data, this.mime, new PlaybackDoneCallback(this));
        // A non-null result from play goes straight to the same midlet handler that the callback
        // reports to.
        if (err != null) {
            ZapTijolo.callOnPlaybackDone(this.midlet, err);
        }
    }
}
