/*
 * Runnable that closes a single Player through AudioPlayer.releasePlayer, so that
 * AudioPlayer.playerUpdate can close finished players on a thread of their own.
 */
package unnamed;

import javax.microedition.media.Player;

class PlayerCloser implements Runnable {
    final AudioPlayer owner;
    private final Player player;

    PlayerCloser(AudioPlayer owner, Player player) {
        this.owner = owner;
        this.player = player;
    }

    public void run() {
        AudioPlayer.releasePlayer(player);
    }
}
