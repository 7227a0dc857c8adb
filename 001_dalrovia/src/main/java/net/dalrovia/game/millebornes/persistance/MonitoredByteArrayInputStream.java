/*
 * Byte-array input stream that reports how far reading has got to a listener, at most about once
 * per second, except that reaching the end always reports.
 */
package net.dalrovia.game.millebornes.persistance;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class MonitoredByteArrayInputStream extends ByteArrayInputStream {

    private final GamePersistenceManager.Listener m_listener;
    /**
     * Starts at -1 so the first read always notifies.
     */
    private long m_lastNotified = -1;

    public MonitoredByteArrayInputStream(GamePersistenceManager.Listener listener, byte[] bytes) {
        super(bytes);
        m_listener = listener;
    }

    /**
     * Every read variant notifies after the read completes, so the reported position includes the
     * bytes just returned.
     */
    public int read() {
        int read = super.read();
        sendProgressEvent();
        return read;
    }

    public int read(byte[] b) throws IOException {
        int read = super.read(b);
        sendProgressEvent();
        return read;
    }

    public int read(byte[] b, int off, int len) {
        int read = super.read(b, off, len);
        sendProgressEvent();
        return read;
    }

    private void sendProgressEvent() {
        long time = System.currentTimeMillis();
        // Example: pos 512 of count 2048 reports 25. Reaching the end, or empty data, reports 100.
        if (time - m_lastNotified > 1000 || pos >= count) {
            m_listener.progress(count == 0 ? 100 : pos * 100 / count);
            m_lastNotified = time;
        }
    }

}
