/*
 * Wraps a stream and counts the bytes delivered. If end of stream comes before expectedLength
 * bytes, it throws an IOException instead of ending quietly.
 */
package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ExpectedLengthInputStream extends FilterInputStream {
    private final long expectedLength;
    private int bytesRead;

    public static InputStream wrap(InputStream other, long expectedLength) {
        return new ExpectedLengthInputStream(other, expectedLength);
    }

    private ExpectedLengthInputStream(InputStream in, long expectedLength) {
        super(in);
        this.expectedLength = expectedLength;
    }

    public synchronized int available() throws IOException {
        // Reports the larger of the bytes still expected and what the inner stream says is
        // available, cast to int.
        return (int) Math.max(expectedLength - bytesRead, in.available());
    }

    public synchronized int read() throws IOException {
        int value = super.read();
        // A single-byte read counts as 1 byte, and end of stream is passed on as -1 so countBytes
        // can check for an early end.
        countBytes(value >= 0 ? 1 : -1);
        return value;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0/*byteOffset*/, buffer.length);
    }

    public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return countBytes(super.read(buffer, byteOffset, byteCount));
    }

    /**
     * Adds nonnegative counts to bytesRead. On -1 it throws if fewer than expectedLength bytes
     * have arrived: with 100 expected and 60 read, a -1 throws "but read: 60". Once 100 have been
     * read, -1 is returned normally.
     */
    private int countBytes(int read) throws IOException {
        if (read >= 0) {
            bytesRead += read;
        } else if (expectedLength - bytesRead > 0) {
            throw new IOException("Failed to read all expected data"
                    + ", expected: " + expectedLength + ", but read: " + bytesRead);
        }
        return read;
    }
}
