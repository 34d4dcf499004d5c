/*
 * API failure exception built on BaseException, with or without a message.
 */
package unnamed;

public class ApiException extends BaseException {
    public ApiException() {
    }

    public ApiException(String msg) {
        super(msg);
    }
}
