/*
 * Plays audio held in memory through MMAPI and reports how playback ends. play stops any earlier
 * playback, then builds, prefetches and starts a Player from the bytes, and returns an error
 * message at once if setup fails. End of media or a playback error arrives later in playerUpdate
 * and goes to the PlaybackCallback registered by that play call. The player, listener and
 * generation fields are guarded together by the instance lock, so stopPlayback can cancel a play
 * call that is still realizing or prefetching.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Reproducción de audio con MMAPI. El formato preferido se elige según
 * los tipos de contenido que soporta el dispositivo
 * (getSupportedContentTypes): AMR, luego MP3 y, si no, WAV.
 */
public final class AudioPlayer implements PlayerListener {

    private static String preferredFormat; // "mp3", "amr" o "wav"
    private Player player;
    private PlaybackCallback listener;
    /**
     * Increased by every stopPlayback; play keeps the value it read at the start and installs its
     * player only if the value has not changed since.
     */
    private int generation;

    /**
     * The result is computed once and cached for the process. AMR wins as soon as it is seen, MP3
     * only when no AMR type is listed, and WAV otherwise, including when the query throws.
     * Example: {"audio/mpeg", "audio/AMR"} sets hasMp3, then lower-cases the second entry to
     * audio/amr and breaks with "amr".
     */
    public static synchronized String getPreferredFormat() {
        if (preferredFormat == null) {
            preferredFormat = "wav";
            String[] types = null;
            try {
                types = Manager.getSupportedContentTypes(null);
            } catch (RuntimeException ignored) {
                types = new String[0];
            }
            boolean hasMp3 = false;
            for (int i = 0; i < types.length; i++) {
                String ct = types[i].toLowerCase();
                if (ct.equals("audio/amr")) {
                    preferredFormat = "amr";
                    break;
                }
                if (ct.equals("audio/mpeg") || ct.equals("audio/mp3")) {
                    hasMp3 = true;
                }
            }
            // The check for "wav" keeps a later MP3 flag from replacing an AMR choice.
            if (hasMp3 && preferredFormat.equals("wav")) {
                preferredFormat = "mp3";
            }
        }
        return preferredFormat;
    }

    /** The audio content types the phone plays, joined with ", ". */
    public static String supportedTypes() {
        String[] types;
        try {
            types = Manager.getSupportedContentTypes(null);
        } catch (RuntimeException ignored) {
            types = new String[0];
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < types.length; i++) {
            // Non-audio types are skipped and the original case is kept. For example,
            // {"audio/x-wav", "video/mp4", "audio/amr"} gives "audio/x-wav, audio/amr", and an
            // empty or failing query gives "". Unlike getPreferredFormat, the list is queried on
            // every call.
            if (types[i].toLowerCase().startsWith("audio/")) {
                out.append(out.length() > 0 ? ", " : "").append(types[i]);
            }
        }
        return out.toString();
    }

    /**
     * Any name other than "amr" or "mp3", including "wav", maps to audio/x-wav.
     */
    static String contentTypeFor(String format) {
        if (format.equals("amr")) return "audio/amr";
        if (format.equals("mp3")) return "audio/mpeg";
        return "audio/x-wav";
    }

    /** Reproduce en segundo plano; devuelve null o un mensaje de error. */
    String play(byte[] audio, String contentType, PlaybackCallback callback) {
        // Stopping first increases generation and clears the old listener, so a callback from the
        // previous play can no longer fire.
        stopPlayback();
        int token;
        Player createdPlayer = null;

        synchronized (this) {
            // The token and the listener are taken under the same lock, so a stopPlayback that
            // runs during realize or prefetch is noticed below.
            token = generation;
            listener = callback;
        }

        try {
            createdPlayer = Manager.createPlayer(new ByteArrayInputStream(audio), contentType);
            createdPlayer.addPlayerListener(this);
            createdPlayer.realize();

            try {
                // Setting the volume is best effort: a missing control or a runtime failure does
                // not stop playback.
                VolumeControl volume = (VolumeControl) createdPlayer.getControl("VolumeControl");
                if (volume != null) volume.setLevel(100);
            } catch (RuntimeException ignored) {
            }

            createdPlayer.prefetch();
            synchronized (this) {
                // Another stop or play ran during setup, so the new player is closed and null is
                // returned with no callback.
                if (token != generation) {
                    closePlayer(createdPlayer);
                    return null;
                }
                player = createdPlayer;
            }
            createdPlayer.start();
            return null;
        } catch (SecurityException e) {
            closePlayer(createdPlayer);
            // A failure also clears the registered callback, so the caller learns of the error
            // only from the returned message.
            stopPlayback();
            return "Acceso multimedia denegado. Responde \"Sí\" cuando el móvil lo pregunte.";
        } catch (Throwable e) {
            closePlayer(createdPlayer);
            stopPlayback();
            String reason = e.getMessage();
            return "El móvil no pudo reproducir este audio. " + (reason != null ? reason : e.toString());
        }
    }

    /**
     * A null player is ignored and close failures are swallowed, so partly built players can be
     * passed in.
     */
    private static void closePlayer(Player p) {
        if (p == null) return;
        try {
            p.close();
        } catch (RuntimeException ignored) {
        }
    }

    public void stopPlayback() {
        Player oldPlayer;
        synchronized (this) {
            generation++;
            oldPlayer = player;
            player = null;
            listener = null;
        }
        closePlayer(oldPlayer);
    }

    public void playerUpdate(Player source, String event, Object data) {
        boolean ended = PlayerListener.END_OF_MEDIA.equals(event);
        boolean failed = PlayerListener.ERROR.equals(event);
        // Events other than END_OF_MEDIA and ERROR are ignored.
        if (!ended && !failed) return;

        PlaybackCallback callback;
        synchronized (this) {
            // Events from a player that has already been replaced or stopped are dropped, so each
            // play call fires its callback at most once.
            if (source != player) return;
            player = null;
            callback = listener;
            listener = null;
        }
        // The finished player is closed on a new thread instead of inside this listener call.
        new Thread(new PlayerCloser(this, source)).start();

        if (callback != null) {
            // This runs outside the lock. A null result means the media ended normally; otherwise
            // the message includes the event data.
            callback.onResult(ended ? null : "Error de reproducción: " + data);
        }
    }

    static void releasePlayer(Player source) {
        closePlayer(source);
    }
}
