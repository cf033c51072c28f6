package com.obderen.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Reads a stream up to a marker, one byte at a time, so that nothing past the marker is taken from
 * the stream.
 */
public class ByteInputBuffer {

    private final InputStream in;

    public ByteInputBuffer(InputStream in) {
        this.in = in;
    }

    /**
     * Reads until the whole marker has come in, writing every byte before it to out when out isn't
     * null, and returns the marker; null when the stream ends first. Bytes that could still start
     * the marker are held back until they match or can't.
     */
    public byte[] waitFor(OutputStream out, byte[] marker) throws IOException {
        byte[] held = new byte[marker.length];
        for (int count = 0, next; count < marker.length; ) {
            if ((next = in.read()) < 0) {
                return null;
            }
            held[count++] = (byte)next;
            while (count > 0 && !Arrays.equals(held, 0, count, marker, 0, count)) {
                if (out != null) {
                    out.write(held[0]);
                }
                System.arraycopy(held, 1, held, 0, --count);
            }
        }
        return marker;
    }
}
