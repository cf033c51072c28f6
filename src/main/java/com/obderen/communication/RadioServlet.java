package com.obderen.communication;

import com.ultimeth.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves files between this station and remote stations, one file a connection: each file ends
 * with an ETX byte and is acknowledged by the receiver.
 */
public abstract class RadioServlet {

    // Each state is a subdirectory under MessagePath
    public static enum State {
        Outbox, // Files waiting to go, named "<remote call>.<anything>"
        Sent,   // Files the remote station acknowledged
        Inbox,  // Files received, named "<remote call>.<time in ms>"
    }

    private static final byte[] ETX = { 0x03 };

    final Logger log = Log.get(getClass());

    String localCall, messagePath;

    // Data received on each connection, keyed by remote call
    final Map<String, PipedOutputStream> rxConnect = new ConcurrentHashMap<String, PipedOutputStream>();

    public abstract boolean isValid();

    public abstract boolean open();

    public abstract String getId();

    public abstract void close();

    abstract void listen();

    abstract byte[] buffer();

    public abstract void startSend(String remoteCall) throws IOException;

    abstract void sendSegment(String remoteCall, byte[] data) throws Exception;

    abstract void endSend(String remoteCall, InputStream _in) throws Exception;

    abstract void endReceive(String remoteCall) throws Exception;

    abstract void disconnect(String remoteCall) throws Exception;

    private File folder(State state) {
        return new File(messagePath, state.toString());
    }

    /**
     * The first file, in name order, queued in Outbox for the remote call; null when there is none.
     */
    String getMatchingFileName(String remoteCall) {
        String[] names = folder(State.Outbox).list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.regionMatches(true, 0, remoteCall + ".", 0, remoteCall.length() + 1)) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Sends the first file queued for the remote call, moves it to Sent once acknowledged, and
     * disconnects; on an error the file stays in Outbox.
     */
    void sendFile(String remoteCall, InputStream _in) {
        String name = getMatchingFileName(remoteCall);
        try {
            if (name != null) {
                File file = new File(folder(State.Outbox), name);
                try (InputStream fileIn = Files.newInputStream(file.toPath())) {
                    byte[] buffer = buffer();
                    for (int bytes; (bytes = fileIn.read(buffer)) > 0; ) {
                        sendSegment(remoteCall, Arrays.copyOf(buffer, bytes));
                    }
                }
                sendSegment(remoteCall, ETX);
                endSend(remoteCall, _in);
                Files.move(file.toPath(), new File(folder(State.Sent), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                log.info(name + " sent to " + remoteCall);
            }
            disconnect(remoteCall);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error sending " + name + " to " + remoteCall, e);
        }
    }

    /**
     * Writes each run of bytes up to an ETX to Inbox as one file and acknowledges it, until the
     * connection ends; bytes after the last ETX are dropped.
     */
    void receiveFile(String remoteCall, InputStream _in) {
        try {
            ByteInputBuffer input = new ByteInputBuffer(_in);
            for (ByteArrayOutputStream data = new ByteArrayOutputStream(); input.waitFor(data, ETX) != null; data.reset()) {
                File file = new File(folder(State.Inbox), remoteCall + "." + System.currentTimeMillis());
                Files.write(file.toPath(), data.toByteArray());
                log.info(file.getName() + " received from " + remoteCall);
                endReceive(remoteCall);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error receiving from " + remoteCall, e);
        }
    }
}
