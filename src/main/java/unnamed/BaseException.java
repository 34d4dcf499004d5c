/*
 * Checked exception that only passes an optional message to Exception.
 */
package unnamed;

public class BaseException extends Exception {
    public BaseException() {
    }

    public BaseException(String message) {
        super(message);
    }
}
