package unnamed;

/**
 * Listener handed to a ByteChannel.
 */
public interface ChannelListener {
}
