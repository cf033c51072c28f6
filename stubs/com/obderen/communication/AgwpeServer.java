package com.obderen.communication;

import com.obderen.communication.AgwpeSocket.Segment;
import com.obderen.communication.AgwpeSocket.Segment.Type;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the AGWPE packet engine, which drives a radio and can't be had here: a plain TCP
 * server on loopback whose clients are stations on one radio channel. It answers only the frames
 * this project sends. It lives in the project's package to read frames through AgwpeSocket.Segment.
 */
public class AgwpeServer extends Thread {

    private final ServerSocket serverSocket;

    // Every client, guarded by itself: each frame is handled while holding it
    private final List<Station> stations = new ArrayList<Station>();

    public AgwpeServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Station station = new Station(serverSocket.accept());
                synchronized (stations) {
                    stations.add(station);
                }
                station.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Usage: AgwpeServer [port], 8000 when no port is given.
     */
    public static void main(String[] args) throws IOException {
        AgwpeServer server = new AgwpeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("AGWPE stand-in listening on " + server.serverSocket.getLocalSocketAddress());
        server.run();
    }

    private Station find(String call) {
        for (Station station : stations) {
            if (call.equals(station.call)) {
                return station;
            }
        }
        return null;
    }

    private static Segment frame(int port, char type, String from, String to, String text) {
        return new Segment(port, type, 0, from, to, text.getBytes());
    }

    private class Station extends Thread {

        private final Socket socket;
        private String call;
        private boolean monitoring;
        // Calls of the stations connected to this one
        private final Set<String> links = new HashSet<String>();

        Station(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket closing = socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] header = new byte[Segment.HEADER_SIZE];
                    in.readFully(header);
                    Segment segment = new Segment(header);
                    in.readFully(segment.body);
                    synchronized (stations) {
                        handle(segment);
                    }
                }
            } catch (IOException e) {
                // The client went away
            }
            synchronized (stations) {
                stations.remove(this);
                for (String remoteCall : links) {
                    unlink(0, call, remoteCall);
                }
            }
        }

        private void send(Segment segment) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(segment.header());
                out.write(segment.body);
            } catch (IOException e) {
                // This station's own thread sees the socket close
            }
        }

        private void handle(Segment segment) {
            Station other;
            switch (segment.type) {
                case Type.VERSION:
                    byte[] version = new byte[8];
                    Segment.insert(1, version, 0);
                    send(new Segment(segment.port, Type.VERSION, 0, null, null, version));
                    break;
                case Type.REGISTER:
                    other = find(segment.from);
                    if (other == null || other == this) {
                        call = segment.from;
                    }
                    send(new Segment(segment.port, Type.REGISTER, 0, segment.from, null, new byte[] { (byte)(segment.from.equals(call) ? 1 : 0) }));
                    break;
                case Type.UNREGISTER:
                    if (segment.from.equals(call)) {
                        call = null;
                    }
                    break;
                case Type.MONITOR_TOGGLE:
                    monitoring = !monitoring;
                    break;
                case Type.PORTS_INFO:
                    // The reply is a fixed single port, whatever radio ports AGWPE would list.
                    send(frame(segment.port, Type.PORTS_INFO, null, null, "1;Port1 AGWPE stand-in on loopback;"));
                    break;
                // The heard list is the calls registered by other clients, not stations heard on
                // the air. With none, one empty reply is sent.
                case Type.HEARD:
                    boolean heard = false;
                    for (Station station : stations) {
                        if (station != this && station.call != null) {
                            send(frame(segment.port, Type.HEARD, station.call, null, station.call));
                            heard = true;
                        }
                    }
                    if (!heard) {
                        send(frame(segment.port, Type.HEARD, null, null, ""));
                    }
                    break;
                case Type.TRANSMIT:
                case Type.TRANSMIT_VIA:
                    // After the relays' count byte and their calls comes the text
                    int start = (segment.type == Type.TRANSMIT_VIA) ? 1 + segment.body[0] * Segment.CALLSIGN_SIZE : 0;
                    byte[] text = Arrays.copyOfRange(segment.body, start, segment.body.length);
                    for (Station station : stations) {
                        if (station != this && station.monitoring) {
                            station.send(new Segment(segment.port, Type.UNCONNECTED_FRAME, segment.pid, segment.from, segment.to, text));
                        }
                    }
                    break;
                // The link is made or refused at once. The disconnect with retry-out is sent
                // immediately when the called station is not registered, with no connection
                // attempts over the air.
                case Type.CONNECT:
                case Type.CONNECT_VIA:
                    other = find(segment.to);
                    if (other != null && other != this) {
                        links.add(segment.to);
                        other.links.add(segment.from);
                        other.send(frame(segment.port, Type.CONNECT, segment.from, segment.to, "*** CONNECTED To Station " + segment.from));
                        send(frame(segment.port, Type.CONNECT, segment.to, segment.from, "*** CONNECTED With Station " + segment.to));
                    } else {
                        send(frame(segment.port, Type.DISCONNECT, segment.to, segment.from, "*** DISCONNECTED RETRYOUT With " + segment.to));
                    }
                    break;
                case Type.CONNECTED_DATA:
                    other = find(segment.to);
                    if (other != null && links.contains(segment.to)) {
                        other.send(segment);
                        if (other.monitoring) {
                            other.send(new Segment(segment.port, Type.INFO_FRAME, segment.pid, segment.from, segment.to, segment.body));
                        }
                        if (monitoring) {
                            send(new Segment(segment.port, Type.MONITORED_FRAME, segment.pid, segment.from, segment.to, segment.body));
                        }
                    }
                    break;
                case Type.DISCONNECT:
                    if (links.remove(segment.to)) {
                        unlink(segment.port, segment.from, segment.to);
                        send(frame(segment.port, Type.DISCONNECT, segment.to, segment.from, "*** DISCONNECTED From Station " + segment.to));
                    }
                    break;
            }
        }

        /**
         * Tells the remote end of a link, if it is still there, that the local end has gone.
         */
        private void unlink(int port, String localCall, String remoteCall) {
            Station other = find(remoteCall);
            if (other != null && other.links.remove(localCall)) {
                other.send(frame(port, Type.DISCONNECT, localCall, remoteCall, "*** DISCONNECTED From Station " + localCall));
            }
        }
    }
}
