/*
 * Feeds ByteInputBuffer in-memory streams to check the bytes written before a marker, the bytes
 * left after it and the end of stream before the marker.
 */
package com.obderen.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ByteInputBufferTest {

    @Test
    public void dataBeforeMarkerAfterFalseStart() throws Exception {
        byte[] marker = "<?ack?>".getBytes();
        // "<?a" is held as a possible marker start until the next '<' breaks the match. The three
        // held bytes are then written one at a time until the lone '<' matches again, so out gets
        // "data<?a".
        ByteArrayInputStream in = new ByteArrayInputStream("data<?a<?ack?>rest".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertArrayEquals(marker, new ByteInputBuffer(in).waitFor(out, marker));
        assertEquals("data<?a", out.toString());
        // Reading byte by byte leaves everything after the marker in the stream.
        assertEquals("rest", new String(in.readAllBytes()));
    }

    @Test
    public void nullWhenStreamEndsFirst() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream("data<?ac".getBytes());
        // The stream ends with "<?ac" held, which only starts the marker, so the result is null
        // and no output stream is needed.
        assertNull(new ByteInputBuffer(in).waitFor(null, "<?ack?>".getBytes()));
    }
}
