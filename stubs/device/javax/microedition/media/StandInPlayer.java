/*
 * Part of the stand-in for the phone's camera, microphone and speaker (see Manager): the state and
 * the listeners that its three players share.
 */
package javax.microedition.media;

import java.util.Vector;

abstract class StandInPlayer implements Player {
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private int state = UNREALIZED;
    /** Counts starts and stops, so an end scheduled for an earlier start is dropped. */
    int run;

    public synchronized void realize() throws MediaException {
        checkOpen();
        state = Math.max(state, REALIZED);
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        state = Math.max(state, PREFETCHED);
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            state = STARTED;
            run++;
            started(run);
        }
        send(PlayerListener.STARTED, Long.valueOf(0));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state != STARTED) {
                return;
            }
            state = PREFETCHED;
            run++;
        }
        // STOPPED carries 0, not the media time JSR-135 sends.
        send(PlayerListener.STOPPED, Long.valueOf(0));
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            run++;
        }
        send(PlayerListener.CLOSED, null);
    }

    /**
     * Keeps the state; in JSR-135 a prefetched or started player returns to REALIZED.
     */
    public void deallocate() {
    }

    /** Called, holding the lock, when the player starts. */
    void started(int run) {
    }

    /** Ends the given run, if it is still the current one, as the media ran out. */
    void ended(int run, long duration) {
        synchronized (this) {
            if (run != this.run || state != STARTED) {
                return;
            }
            state = PREFETCHED;
        }
        send(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
    }

    private void send(final String event, final Object data) {
        // Events reach the listeners on their own thread, as on a phone.
        new Thread() {
            public void run() {
                for (PlayerListener listener : listeners.toArray(new PlayerListener[0])) {
                    listener.playerUpdate(StandInPlayer.this, event, data);
                }
            }
        }.start();
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    public synchronized int getState() {
        return state;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    /** No controls but the one a subclass offers; a missing VolumeControl is allowed for. */
    public Control getControl(String type) {
        return null;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("Not supported");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    /**
     * Ignored, so media plays once; JSR-135 plays it count times.
     */
    public void setLoopCount(int count) {
    }
}
