package unnamed;

/**
 * Thrown when a random source is requested without an explicit seed.
 */
public class SeedRequiredException extends RuntimeException {

    /**
     * Thrown without a message.
     */
    public SeedRequiredException() {
        super();
    }

    public SeedRequiredException(String message) {
        super(message);
    }
}
