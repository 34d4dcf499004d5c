package unnamed;

/**
 * One answer from the server. A failed call has ok false, an errorCode and a message to show.
 */
public final class ApiResponse {
    /**
     * True only for status 200.
     */
    public boolean ok;
    /** Set when the server asks to try again later (status 503). */
    public boolean retry;
    /** Never null; "" when the call succeeded. */
    public String errorCode = "";
    public String message = "";
    /** The text body split into lines; never null. */
    public String[] lines = new String[0];
    /** The body of a non-text answer (photos, audio), or null. */
    public byte[] data;

    /** Returns the given line, or "" past the end. */
    public String line(int index) {
        // The index must not be negative.
        return index < lines.length ? lines[index] : "";
    }
}
