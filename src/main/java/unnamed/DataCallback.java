package unnamed;

/**
 * Receives the bytes a screen produced, its error text, or the news that it closed without either.
 */
public interface DataCallback {
    /**
     * Called once with the produced bytes; the camera is already closed.
     */
    void onData(byte[] data);

    void onError(String message);

    /**
     * Called when the screen closes without producing data or an error.
     */
    void onDone();
}
