/*
 * Runs an AGWPE packet-radio link over TCP for RadioServlet. A single static instance reads its
 * settings from Java Preferences and opens an AgwpeSocket. connect() then queries the version,
 * optionally logs in and registers the callsign before starting a listener thread. listen()
 * receives frames in a loop; when a connection is reported it stores a pipe in rxConnect for that
 * remote call and starts a receiveFile or sendFile thread, then feeds that call's connected data
 * into the pipe. Outgoing transfers begin with startSend(), and the file threads use sendSegment,
 * endSend, endReceive and disconnect to move data and acknowledgments.
 */
package com.obderen.communication;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.prefs.Preferences;

public class AgwpeServlet extends RadioServlet {

    // Maximum # of unsent bytes dispatched to AGWPE at a time
    // Larger blocks will be broken into individual messages of this size
    private static final int MAX_XMIT = 128;

    // AGWPE specific acknowledgment
    private static final byte[] MESSAGE_ACK = "<?ack?>".getBytes();

    // User adjustable preferences
    public static final Preferences preferences = Preferences.systemNodeForPackage(RadioServlet.class).node("agwpe");
    /**
     * Each constant's name is its preference key; get() falls back to the listed default when
     * nothing is stored, and put() ignores null so a missing value never erases a stored one.
     */
    public static enum Preference {
        StationId(""),
        MessagePath(""),
        AgwpeTcpIpHost("localhost"),
        AgwpeTcpIpPort("8000"),
        AgwpeRadioPort("0"),
        AgwpeLogin(""),
        AgwpePassword(""),
        ;
        public final String defaultValue;
        private Preference(String defaultValue) {
            this.defaultValue = defaultValue;
        }
        public String get() {
            return preferences.get(name(), defaultValue);
        }
        public void put(String value) {
            if (value != null) {
                preferences.put(name(), value);
            }
        }
    }

    /**
     * Created during class initialization, so its constructor's open() runs with whatever
     * preferences are stored at that moment.
     */
    public static final AgwpeServlet servlet = new AgwpeServlet();

    private AgwpeSocket agwpeSocket = null;
    /**
     * Filled by isValid(); connect(), listen() and the send methods read them, so isValid() must
     * succeed before the socket is used.
     */
    private int agwpePort, inetPort;
    private String inetHost, userName, password;

    /**
     * Hidden default constructor
     */
    AgwpeServlet() {
    	open();
    }

    /**
     * Validate the configuration and cache for future use
     */
    @Override
    public boolean isValid() {
        // Caches the preferences in fields that connect() and listen() rely on; a non-numeric port
        // makes parseInt throw, which is logged and yields false.
        try {
            // Callsigns are registered in upper case; main() upper-cases remote calls the same
            // way.
            localCall   = Preference.StationId.get().toUpperCase();
            messagePath = Preference.MessagePath.get();
            inetHost    = Preference.AgwpeTcpIpHost.get();
            inetPort    = Integer.parseInt(Preference.AgwpeTcpIpPort.get());
            agwpePort   = Integer.parseInt(Preference.AgwpeRadioPort.get());
            userName    = Preference.AgwpeLogin.get();
            password    = Preference.AgwpePassword.get();
            if (localCall.equals("")) {
                throw new Exception("Missing 'StationId' configuration value");
            }
            if (!new File(messagePath).isDirectory()) {
                throw new Exception("Invalid 'MessagePath' configuration value");
            }
            // A directory per State value is made under MessagePath; an existing one is kept, and
            // a failed mkdir() rejects the configuration.
            for (State state : State.values()) { // Create all subdirectories
                File directory = new File(messagePath, state.toString());
                if (!directory.isDirectory() && !directory.mkdir()) {
                    throw new Exception("Unable to create '" + state + "' subdirectory");
                }
            }
            return true;
        } catch (Exception e) {
            log.log(Level.CONFIG, "Invalid configuration", e);
        }
        return false;
    }

    /**
     * Create an AGWPE socket and start listening
     * 
     */
    @Override
    public boolean open() {
    	try {
    		if (!isValid()) {
    			return false;
    		}
    		// A second open() while a socket exists only revalidates; clearing rxConnect first
    		// drops any pipe entries left over before a new socket is made.
    		if (agwpeSocket == null) {
	    		rxConnect.clear();
	    		agwpeSocket = new AgwpeSocket(inetHost, inetPort);
	    		connect();
    		}
	    	return true;
    	} catch(Exception e) {
    		log.log(Level.SEVERE, "Error starting servlet instance", e);
    		close(); // A socket that failed its handshake has no listener
    	}
    	return false;
    }

    /**
     * Finish AGWPE connection steps
     * 
     * @throws UnknownHostException
     * @throws IOException
     */
    private void connect() throws UnknownHostException, IOException {
		AgwpeSocket.Segment segment;
		// VERSION is sent with no body; the reply carries the major and minor numbers as 16-bit
		// values at body offsets 0 and 4.
		agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.VERSION, 0, null, null, null));
		segment = agwpeSocket.receive();
		log.info("AGWPE version: " + AgwpeSocket.Segment.extract(segment.body, 0) + "." + AgwpeSocket.Segment.extract(segment.body, 4));
		if (!userName.equals("")) {
			// The LOGIN body is two 255-byte fields, user name at 0 and password at 255,
			// zero-padded because the array starts zeroed; it is sent only when AgwpeLogin is set,
			// and no reply is read.
			byte[] data = new byte[510];
			AgwpeSocket.Segment.insert(userName, data, 0);
			AgwpeSocket.Segment.insert(password, data, 255);
	        agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.LOGIN, 0, null, null, data));
		}
        // Any earlier registration of the same callsign is cleared first; the next frame received
        // is taken as the REGISTER reply, and a zero first body byte means refusal.
        agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.UNREGISTER, 0, localCall, null, null));
        agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.REGISTER,   0, localCall, null, null));
        segment = agwpeSocket.receive();
        if (segment.body[0] == 0) {
            throw new IOException(localCall + " registration failed");
        }
        log.info(localCall + " registration succeeded");
		// The listener starts only after registration succeeds; an IOException above leaves open()
		// to close the socket.
		new Thread() {
			@Override
			public void run() {
				listen();
			}
		}.start();
    }

    /**
     * Return the target host:port
     */
    @Override
    public String getId() {
        return (agwpeSocket != null) ? (inetHost + ":" + inetPort) : null; 
    }

    /**
     * Stop accepting connections, clean up and return
     */
    @Override
    public synchronized void close() {
    	if (agwpeSocket != null) {
        	try {
        		agwpeSocket.close();
        		// The field is cleared only when close() succeeds, so a failed close leaves
        		// getId() still reporting host:port.
        		agwpeSocket = null;
        	} catch(Exception e) {
        		log.log(Level.WARNING, "Error stopping servlet instance", e);
        	}
    	}
    }

    /**
     * Oversee an AGWPE communications instance
     */
    @Override
    void listen() {
        try {
	        // These requests go out before the loop; their replies arrive later and are only
	        // logged by the switch.
	        agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.PORTS_INFO,  0, null, null, null));
	        agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.MONITOR_TOGGLE, 0, null, null, null));
	        agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.HEARD, 0,   null, null, null));
	        // Repeats until close() clears the field; closing the socket while receive() blocks
	        // makes it throw, which is logged below.
	        while (agwpeSocket != null) {
	            AgwpeSocket.Segment segment = agwpeSocket.receive();
	            switch (segment.type) {
	                case AgwpeSocket.Segment.Type.HEARD:
	                    // HEARD frames with a blank sender are dropped without logging.
	                    if (segment.from.trim().length() == 0) {
	                        break;
	                    }
	                    log.fine("[" + segment.type + "] " + segment.body());
	                    break;
	                case AgwpeSocket.Segment.Type.CONNECTED_DATA: {
	                    // Data goes into the pipe of the sending call; with no pipe for that call
	                    // the frame falls through to default and is only logged.
	                    PipedOutputStream _out = rxConnect.get(segment.from);
	                    if (_out != null) {
	                        _out.write(segment.body);
	                        break;
	                    }
	                }
	                    // Fall through ...
	                default:
	                    log.fine("[" + segment.type + "] " + segment.body());
	                    break;
	                case AgwpeSocket.Segment.Type.CONNECT: {
	                    // The pipe is stored before its thread starts, so CONNECTED_DATA arriving
	                    // at once is buffered in the pipe instead of falling through to the log.
	                    if (segment.body().startsWith("*** CONNECTED To Station ")) {
	                        PipedInputStream _in = new PipedInputStream();
	                        final String remoteCall = segment.from;
	                        rxConnect.put(remoteCall, new PipedOutputStream(_in));
	                        new Thread() {
	                            @Override
	                            public void run() {
	                                receiveFile(remoteCall, _in);
	                            }
	                        }.start();
	                    } else if (segment.body().startsWith("*** CONNECTED With ")) {
	                        PipedInputStream _in = new PipedInputStream();
	                        final String from = segment.from;
	                        rxConnect.put(from, new PipedOutputStream(_in));
	                        new Thread() {
	                            @Override
	                            public void run() {
	                                sendFile(from, _in);
	                            }
	                        }.start();
	                    } else {
	                        // Any other connect text is refused by disconnecting that call.
	                        agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.DISCONNECT, 0, localCall, segment.from, null));
	                        log.warning("Unknown connection type: " + segment.body());
	
	                    }
	                    log.fine("[" + segment.type + "] " + segment.body());
	                    break;
	                }
	                case AgwpeSocket.Segment.Type.DISCONNECT: {
	                    // Closing the removed pipe lets the file thread's reads end; a later
	                    // startSend() to the same call then finds no pipe and issues a new
	                    // CONNECT.
	                    PipedOutputStream _out = rxConnect.remove(segment.from);
	                    if (_out != null) {
	                    	_out.flush();
	                    	_out.close();
	                    }
	                    log.fine("[" + segment.type + "] " + segment.body());
	                	// When this message arrives and getMatchingFileName() still finds a file
	                	// for that call, a new connection is requested.
	                	if (segment.body().startsWith("*** DISCONNECTED From Station ") && (getMatchingFileName(segment.from) != null)) {
		                    startSend(segment.from); // Look for anything still queued
	                	}
	                    break;
	                }
	                case AgwpeSocket.Segment.Type.PORTS_INFO:
	                    log.config("[" + segment.type + "] " + segment.body());
	                    break;
	            }
	        }
        } catch(Exception e) {
        	log.log(Level.SEVERE, "Communications error", e);
        }
        // Reached on a communication error or after close(); close() does nothing when the field
        // is already null.
        close(); // Normal
    }

    @Override
    byte[] buffer() {
        return new byte[MAX_XMIT];
    }

    @Override
    public void startSend(String remoteCall) throws IOException {
        // A connection is requested only when no pipe exists for the call, so repeated calls
        // during an active link do nothing; the transfer starts when listen() sees the CONNECTED
        // reply.
        if (rxConnect.get(remoteCall) == null) {
	         agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.CONNECT, 0, localCall, remoteCall, null));
        }
    }

    @Override
    void sendSegment(String remoteCall, byte[] data) throws Exception {
        agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.CONNECTED_DATA, 0, localCall, remoteCall, data));
    }

    @Override
    void endSend(String remoteCall, InputStream _in) throws Exception {
        log.fine("ETX sent, waiting for ACK");
        // Reads from the call's pipe until MESSAGE_ACK appears; a null result is reported as an
        // EOFException naming the call.
        if (new ByteInputBuffer(_in).waitFor(null, MESSAGE_ACK) == null) {
            throw new EOFException("From remote source: " + remoteCall);
        }
        log.fine("ACK received");
	}

    @Override
	void endReceive(String remoteCall) throws Exception {
        // Acknowledges a finished receipt with the bytes endSend() waits for, sent as one
        // CONNECTED_DATA frame.
        sendSegment(remoteCall, MESSAGE_ACK);
        log.fine("ACK sent");
	}

    @Override
    void disconnect(String remoteCall) throws Exception {
        agwpeSocket.send(new AgwpeSocket.Segment(agwpePort, AgwpeSocket.Segment.Type.DISCONNECT, 0, localCall, remoteCall, null));
    }

    /**
     * Arguments "Name=value" set that Preference; every other argument is a remote call whose
     * queued files are sent. The listener thread keeps the service running to receive.
     */
    public static void main(String[] args) throws IOException {
        // The first pass stores each Name=value argument; an unknown Name makes valueOf throw
        // IllegalArgumentException, and an argument starting with '=' is skipped by both passes.
        for (String arg : args) {
            int index = arg.indexOf('=');
            if (index > 0) {
                Preference.valueOf(arg.substring(0, index)).put(arg.substring(index + 1));
            }
        }
        // The static servlet already ran open() during class initialization, before these values
        // were stored; this call re-reads them but builds a socket only if none exists yet.
        if (servlet.open()) {
            for (String arg : args) {
                if (arg.indexOf('=') < 0) {
                    servlet.startSend(arg.toUpperCase());
                }
            }
        }
    }

}
