package unnamed;

import zt.ZapTijolo;

// Plays audio data and reports when playback ends.
public class SpeechRequestTask implements Runnable {
    final ZapTijolo midlet;

    private final String mime;

    private final byte[] data;

    public SpeechRequestTask(ZapTijolo zapTijolo, byte[] data, String mime) {
        this.midlet = zapTijolo;
        this.data = data;
        this.mime = mime;
    }

    /**
     * Lets SpeechCallback reach the midlet.
     */
    static ZapTijolo midletOf(SpeechRequestTask speechRequestTask) {
        return speechRequestTask.midlet;
    }

    public void run() {
        String err = ZapTijolo.getAudioPlayer(this.midlet).play(this.data, this.mime, new SpeechCallback(this));
        // A non-null result means playback did not start; it is reported at once as the end.
        if (err != null) {
            ZapTijolo.callOnPlaybackDone(this.midlet, err);
        }
    }
}
