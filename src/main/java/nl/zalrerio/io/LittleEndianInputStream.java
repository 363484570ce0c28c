/*
 * Reads DataInput values in little-endian order from whichever source its constructor was given, a
 * plain InputStream or a DataInput. The other field stays null, and every method branches on which
 * one is set. Multi-byte values go through readLittleEndian, which fills buf by readFully and
 * assembles them; float and double reuse the bits from readInt and readLong.
 */
package nl.zalrerio.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads multi-byte values little-endian from an InputStream or a DataInput. Never reads ahead of
 * what it is asked for, so the underlying stream can be read on from where this one stopped.
 */
public class LittleEndianInputStream extends InputStream implements DataInput {

    private final InputStream in;
    private final DataInput din;
    /**
     * Scratch bytes for readLittleEndian, eight for a long, reused by every read.
     */
    private final byte[] buf = new byte[8];

    public LittleEndianInputStream(InputStream in) {
        this.in = in;
        this.din = null;
    }

    public LittleEndianInputStream(DataInput din) {
        this.in = null;
        this.din = din;
    }

    @Override
    public int read() throws IOException {
        if (in != null) {
            return in.read();
        }
        try {
            // The DataInput ends by throwing, which is turned into the -1 that InputStream.read
            // returns at the end.
            return din.readUnsignedByte();
        } catch (EOFException eof) {
            return -1;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (in != null) {
            return in.read(b, off, len);
        }
        // A DataInput has no bulk read, so InputStream's default loops over read(), one byte each.
        return super.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        if (din != null) {
            din.readFully(b, off, len);
            return;
        }
        // read may return fewer bytes than asked, so this loops; an end part way through throws
        // EOFException.
        while (len > 0) {
            int r = in.read(b, off, len);
            if (r < 0) {
                throw new EOFException();
            }
            off += r;
            len -= r;
        }
    }

    /** Reads {@code bytes} bytes, the least significant first. */
    private long readLittleEndian(int bytes) throws IOException {
        readFully(buf, 0, bytes);
        long value = 0;
        // Works from the most significant byte down: bytes 0x34 0x12 give (0x12 << 8) | 0x34 =
        // 0x1234. The & 0xFF stops a byte from sign-extending into the higher bits.
        for (int n = bytes - 1; n >= 0; n--) {
            value = (value << 8) | (buf[n] & 0xFF);
        }
        return value;
    }

    @Override
    public int skipBytes(int n) throws IOException {
        if (din != null) {
            return din.skipBytes(n);
        }
        // skip may skip fewer than n bytes; that count is what is returned.
        return (int)in.skip(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return readUnsignedByte() != 0;
    }

    @Override
    public byte readByte() throws IOException {
        return (byte)readUnsignedByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return (int)readLittleEndian(1);
    }

    @Override
    public short readShort() throws IOException {
        // The cast keeps the sign: bytes 0xFF 0xFF give -1 here, but 65535 from readUnsignedShort.
        return (short)readLittleEndian(2);
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return (int)readLittleEndian(2);
    }

    @Override
    public char readChar() throws IOException {
        return (char)readLittleEndian(2);
    }

    @Override
    public int readInt() throws IOException {
        return (int)readLittleEndian(4);
    }

    @Override
    public long readLong() throws IOException {
        return readLittleEndian(8);
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /** Reads bytes up to a line feed, as Latin-1 characters; a carriage return before it is dropped. */
    @Override
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = read()) >= 0 && c != '\n') {
            sb.append((char)c);
        }
        // null only when the end came before any byte; a last line with no line feed is still
        // returned.
        if (c < 0 && sb.length() == 0) {
            return null;
        }
        int end = sb.length() - 1;
        if (end >= 0 && sb.charAt(end) == '\r') {
            sb.setLength(end);
        }
        return sb.toString();
    }

    /** Modified UTF-8, after a little-endian length. */
    @Override
    public String readUTF() throws IOException {
        // readUTF takes its length through this object's readUnsignedShort, hence little-endian.
        return DataInputStream.readUTF(this);
    }

}
