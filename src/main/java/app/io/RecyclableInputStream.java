/*
 * A pooled InputStream wrapper. obtain takes an instance from a shared queue, or makes a new one,
 * and attaches the given stream; release detaches the stream and returns the instance to the
 * queue. Reads and skips delegate to the attached stream and keep the last IOException before
 * rethrowing it, so callers can check getException later.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public final class RecyclableInputStream extends InputStream {
    private static final Queue POOL = Util.createQueue(0);

    private InputStream stream;
    private IOException exception;

    public static RecyclableInputStream obtain(InputStream other) {
        RecyclableInputStream result;
        // Polling happens under the POOL lock because obtain and release may run on different
        // threads.
        synchronized (POOL) {
            result = (RecyclableInputStream) POOL.poll();
        }
        if (result == null) {
            result = new RecyclableInputStream();
        }
        result.setStream(other);
        return result;
    }

    RecyclableInputStream() {}

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    public IOException getException() {
        return exception;
    }

    public void release() {
        // Clearing both fields stops the next user from seeing the previous stream or a stale
        // error. Until the instance is obtained again, any delegating call fails because stream is
        // null.
        stream = null;
        exception = null;
        synchronized (POOL) {
            POOL.offer(this);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes only the inner stream and does not return this object to the pool; release does
        // that separately.
        stream.close();
    }

    void setStream(InputStream other) {
        this.stream = other;
    }

    @Override
    public void mark(int readLimit) {
        stream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        try {
            return stream.read();
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        try {
            return stream.skip(byteCount);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            return stream.read(buffer);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            return stream.read(buffer, offset, length);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }
}
