/*
 * Receives the outcome of one playback: null when the media ended, otherwise an error message.
 */
package unnamed;

interface PlaybackCallback {
    void onResult(String error);
}
