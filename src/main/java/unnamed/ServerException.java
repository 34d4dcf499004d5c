/*
 * API exception for server-side failures, always created with a message.
 */
package unnamed;

public class ServerException extends ApiException {
    public ServerException(String message) {
        super(message);
    }
}
