/*
 * Checked exception that carries an optional message and no other state.
 */
package unnamed;

public class AppException extends Exception {
    public AppException() { super(); }
    public AppException(String message) { super(message); }
}
