/*
 * Checks that a segment header built by Segment reads back to the same fields, and how relay calls
 * are packed for a frame sent via relays.
 */
package com.obderen.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class AgwpeSocketTest {

    @Test
    public void headerReadsBack() {
        AgwpeSocket.Segment sent = new AgwpeSocket.Segment(3, 'D', 0xF0, "W1AW", "K1ABC-15", new byte[300]);
        // The header alone gives a segment whose body has the length that the header records, here
        // 300, with no body passed in.
        AgwpeSocket.Segment read = new AgwpeSocket.Segment(sent.header());
        assertEquals(3, read.port);
        assertEquals('D', read.type);
        assertEquals(0xF0, read.pid);
        assertEquals("W1AW", read.from);
        assertEquals("K1ABC-15", read.to);
        assertEquals(300, read.body.length);
    }

    @Test
    public void relaysAreCountedCallsOfTenBytes() {
        // Two calls give a count byte of 2 and then each call upper-cased and padded with zero
        // bytes to CALLSIGN_SIZE. The second call therefore fills bytes 11 to 20.
        byte[] relays = AgwpeSocket.Segment.buildRelays("wide1-1, wide2-1");
        assertEquals(1 + 2 * AgwpeSocket.Segment.CALLSIGN_SIZE, relays.length);
        assertEquals(2, relays[0]);
        assertArrayEquals("WIDE2-1\0\0\0".getBytes(), Arrays.copyOfRange(relays, 11, 21));
        // A list with only blanks and commas holds no call and gives null.
        assertNull(AgwpeSocket.Segment.buildRelays(" , "));
    }
}
