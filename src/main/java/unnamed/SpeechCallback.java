package unnamed;

import zt.ZapTijolo;

// Reports the end of playback.
class SpeechCallback implements PlaybackCallback {
    final SpeechRequestTask speechRequestTask;

    SpeechCallback(SpeechRequestTask speechRequestTask) {
        this.speechRequestTask = speechRequestTask;
    }

    @Override // PlaybackCallback
    public void onResult(String err) {
        ZapTijolo zapTijolo = SpeechRequestTask.midletOf(this.speechRequestTask);
        String message;
        // A null error means a normal end.
        if (err == null) {
            message = "Audio terminado.";
        } else {
            message = err;
        }
        ZapTijolo.callOnPlaybackDone(zapTijolo, message);
    }
}
