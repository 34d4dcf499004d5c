/*
 * Interface for a named, sized byte store with writes, positional reads and closing.
 */
package unnamed;

public interface ByteStream {

    public String getName();

    public int size();

    public void writeByte(byte data);

    public void writeBytes(byte[] data, int offset, int length);

    public int readBytes(byte[] data, int position);

    public void close();
}
