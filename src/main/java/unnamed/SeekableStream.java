/*
 * Byte stream that also reports its current position.
 */
package unnamed;

public interface SeekableStream extends ByteStream {

    public int position();
}
