/*
 * Callback with one method, openEntry, which receives a key string.
 */
package unnamed;

public interface SelectionListener {
    void openEntry(String key);
}
