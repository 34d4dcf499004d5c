/*
 * Interface for a byte channel with a settable listener, single and ranged byte writes, chunked
 * reads and closing.
 */
package unnamed;

public interface ByteChannel {

    public void setListener(ChannelListener listener);

    public int available();

    public void writeByte(byte data);

    public void writeBytes(byte[] data, int offset, int length);

    public int readBytes(byte[] out, int chunkSize);

    public void close();
}
