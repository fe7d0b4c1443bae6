/*
 * Joins several input streams into one that reads them in order. Reads and skips always go to the
 * head of a deque; when the head reports end of stream it is closed and removed, and the next
 * stream takes over. End of stream is reported only once the deque is empty, and close drains the
 * deque by closing every remaining stream.
 */
package ru.syvitro.dark.fragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;

public class CatInputStream extends InputStream {
    private final Deque<InputStream> streams = new LinkedList<InputStream>();

    public CatInputStream(InputStream... streams) {
        Collections.addAll(this.streams, streams);
    }

    private void nextStream() throws IOException {
        streams.removeFirst().close();
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        while (!streams.isEmpty()) {
            result = streams.getFirst().read();
            if (result != -1) break;
            nextStream();
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = -1;
        while (!streams.isEmpty()) {
            // A partial read from the head stream is returned as it is, so one call never combines
            // bytes from two streams.
            result = streams.getFirst().read(b, off, len);
            if (result != -1) break;
            nextStream();
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long remaining = n;
        while (remaining > 0 && !streams.isEmpty()) {
            long result = streams.getFirst().skip(remaining);
            if (result > 0) {
                remaining -= result;
            } else {
                // A skip of zero counts as the head being used up, so it is closed and dropped;
                // e.g. skipping 10 with 4 bytes left in the head skips 4, then the next skip
                // returns 0 and the next stream supplies the other 6.
                nextStream();
            }
        }
        return n - remaining;
    }

    @Override
    public int available() throws IOException {
        return streams.isEmpty() ? 0 : streams.getFirst().available();
    }

    @Override
    public void close() throws IOException {
        while(!streams.isEmpty())
            nextStream();
    }
}
