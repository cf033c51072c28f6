/*
 * Carries AGWPE frames over a TCP socket: each frame is a 36-byte header holding port, type, pid,
 * source and destination callsigns and body length, followed by that many body bytes. receive()
 * reads a header, lets Segment size the body from it, then fills the body; send() writes a
 * Segment's header and then its body. Segment encodes numbers as little-endian 16-bit values and
 * callsigns as zero-padded 10-byte fields.
 */
package com.obderen.communication;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class AgwpeSocket extends Socket {

    /**
     * Field initializers run after the super constructor has connected, so both streams are
     * available here.
     */
    private OutputStream outputStream = getOutputStream(); 
    private InputStream  inputStream  = getInputStream();

    public AgwpeSocket(String inetHost, int inetPort) throws UnknownHostException, IOException {
         super(InetAddress.getByName(inetHost), inetPort);
    }

    @Override
    public void finalize() throws Throwable {
    	close();
    }

    
    private void read(byte[] data) throws IOException {
        // Loops because read() may return fewer bytes than asked; end of stream before the array
        // is full raises EOFException.
        for (int bytes, index = 0; index < data.length; ) {
             bytes = inputStream.read(data, index, data.length - index);
             if (bytes < 0) {
                 throw new EOFException();
             }
             index += bytes;
        }
    }

    public Segment receive() throws IOException {
        byte[] header = new byte[Segment.HEADER_SIZE];
        read(header);
        Segment segment = new Segment(header);
        // The header constructor always allocates a body, empty for length zero, in which case
        // read() copies nothing.
        if (segment.body != null) {
            read(segment.body);
        }
        return segment;
    }

    public void send(Segment segment) throws IOException {
        outputStream.write(segment.header());
        if (segment.body != null) {
            outputStream.write(segment.body);
        }
    }

    public static class Segment {

        /**
         * One letter per frame kind, stored as a 16-bit value at header offset 4.
         */
        public static interface Type {
            public static final char LOGIN   = 'P', VERSION = 'R';
            public static final char PORTS_INFO       = 'G', PORT_CAPS = 'g';
            public static final char REGISTER         = 'X', UNREGISTER = 'x';
            public static final char PORT_FRAMES      = 'y', CONN_FRAMES = 'Y';
            public static final char HEARD            = 'H';
            public static final char MONITOR_TOGGLE   = 'm', MONITOR_RAW_TOGGLE = 'k';
            public static final char TRANSMIT         = 'M', TRANSMIT_VIA = 'V';
            public static final char CONNECT          = 'C', CONNECT_VIA = 'v';
            public static final char CONNECT_NONSTD   = 'c', CONNECTED_DATA = 'D';
            public static final char DISCONNECT       = 'd';
            public static final char UNCONNECTED_FRAME= 'U', INFO_FRAME = 'I';
            public static final char SUPERVISORY_FRAME= 'S', MONITORED_FRAME = 'T';
            public static final char RAW_FRAME        = 'K';
        }

        public static final int HEADER_SIZE   = 36;
        public static final int CALLSIGN_SIZE = 10;
        public static final int MAX_RELAYS    = 7;

        int    port, pid;
        char   type;
        String from, to;
        byte[] body;

        static int extract(byte[] bytes, int offset) {
             // Little-endian: bytes 0x34 then 0x12 give 0x1234; only the bytes at offset and
             // offset+1 are used.
             return ((bytes[offset] & 0xff)) | ((bytes[offset+1] & 0xff) << 8);
        }

        static void insert(int value, byte[] bytes, int offset) {
             // Writes the low 16 bits, low byte first; higher bits are dropped, so 70000 is stored
             // as 4464.
             bytes[offset+0] = (byte)(value);
             bytes[offset+1] = (byte)(value >> 8);
        }

        static void insert(String value, byte[] bytes, int offset) {
             // Writes the low 8 bits of each character and no terminator; the zero-filled target
             // supplies the padding, and the caller must keep the text within its field.
             for (int i = 0; i < value.length(); ++i) {
                  bytes[i + offset] = (byte)(value.charAt(i));
             }
        }

        static String strip(String value) {
            // Cuts a field at its first NUL; a field filled to all 10 bytes has no NUL and is
            // returned whole.
            int index = value.indexOf('\00');
            return (index < 0) ? value : value.substring(0, index);
        }

        static byte[] buildRelays(String relays) {
            byte[] bytes = null;
            // Example: "wide1-1, wide2" gives two tokens and a 21-byte array, count 2 then each
            // upper-cased call in its own 10-byte slot; an empty list gives null.
            StringTokenizer tokens = new StringTokenizer(relays.toUpperCase(), ", ");
            int count = tokens.countTokens();
            if (count > 0) {
                bytes = new byte[1 + (count*CALLSIGN_SIZE)];
                bytes[0] = (byte)count; // Prefixed by count
                for (int i = 1; i < bytes.length; i += CALLSIGN_SIZE) {
                     insert(tokens.nextToken(), bytes, i);
                }
            }
            return bytes;
        }

        public Segment(int port, char type, int pid, String from, String to, byte[] body) {
            this.port = port;
            this.type = type;
            this.pid  = pid;
            this.from = from;
            this.to   = to;
            this.body = body;
        }

        public Segment(byte[] header) {
            // The length at offset 28 sizes the array that receive() fills next; 0x10, 0x00 there
            // gives a 16-byte body.
            int bodyLength = extract(header, 28);
            port = extract(header, 0);
            type = (char)extract(header, 4);
            pid = extract(header, 6);
            // Callsigns decode with the platform charset and lose their NUL padding.
            from = strip(new String(header, 8, CALLSIGN_SIZE));
            to = strip(new String(header, 18, CALLSIGN_SIZE));
            body = new byte[bodyLength];
        }

        public byte[] header() {
            // Bytes not set stay zero, so an absent callsign is blank and a null body gives length
            // 0.
            byte[] bytes = new byte[HEADER_SIZE];
            insert(port, bytes, 0);
            insert(type, bytes, 4);
            insert(pid,  bytes, 6);
            if (from != null) {
                insert(from, bytes, 8);
            }
            if (to != null) {
                insert(to, bytes, 18);
            }
            if (body != null) {
                insert(body.length, bytes, 28);
            }
            return bytes;
        }

        String body() {
            // Text form used for logging and for matching the CONNECTED and DISCONNECTED messages
            // in listen(); anything after the first NUL is dropped.
            return strip(new String(body));
        }
    }

}
