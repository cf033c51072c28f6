package com.obderen.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgwpeServletTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // The system preferences stay under the root that the build sets, which must hold .systemPrefs
    @BeforeClass
    public static void systemRoot() {
        new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs();
    }

    private static void configure(String stationId, File messagePath, int port) {
        AgwpeServlet.Preference.StationId.put(stationId);
        AgwpeServlet.Preference.MessagePath.put(messagePath.getPath());
        AgwpeServlet.Preference.AgwpeTcpIpPort.put(Integer.toString(port));
    }

    @Test
    public void queuedFileMovesToTheRemoteInbox() throws Exception {
        AgwpeServer server = StandIn.start();
        File a = folder.newFolder("a"), b = folder.newFolder("b");
        configure("A", a, server.getPort());
        // Station A is the class's static servlet, opened with A's settings before B's settings
        // replace them.
        AgwpeServlet stationA = AgwpeServlet.servlet;
        assertTrue(stationA.open());
        configure("B", b, server.getPort());
        AgwpeServlet stationB = new AgwpeServlet();
        assertEquals("localhost:" + server.getPort(), stationB.getId());

        byte[] content = "Hello B\r\n".getBytes();
        // Outbox sorts as "B-1.other.txt" before "b.hello.txt", uppercase first.
        // getMatchingFileName compares "B." without case, so "B-1..." fails at the '-' and
        // "b.hello.txt" is the file sent.
        Files.write(new File(a, "Outbox/b.hello.txt").toPath(), content);
        Files.write(new File(a, "Outbox/B-1.other.txt").toPath(), content);
        stationA.startSend("B");
        // The move to Sent happens only after endSend returns for the transfer, so its existence
        // means B has written the file.
        StandIn.await("the file in Sent", () -> new File(a, "Sent/b.hello.txt").exists());

        File[] inbox = new File(b, "Inbox").listFiles();
        // One connection carries one file, so B-1.other.txt stays in Outbox and the Inbox holds
        // exactly one file, named after the sender's call and a time.
        assertEquals(1, inbox.length);
        assertTrue(inbox[0].getName().startsWith("A."));
        assertArrayEquals(content, Files.readAllBytes(inbox[0].toPath()));
        assertTrue(new File(a, "Outbox/B-1.other.txt").exists());

        stationB.close();
        assertNull(stationB.getId());
        stationA.close();
    }

    @Test
    public void refusedRegistrationLeavesItToConnectAgain() throws Exception {
        AgwpeServer server = StandIn.start();
        AgwpeSocket holder = new AgwpeSocket("localhost", server.getPort());
        holder.send(new AgwpeSocket.Segment(0, 'X', 0, "A", null, null));
        assertEquals(1, holder.receive().body[0]);
        configure("A", folder.getRoot(), server.getPort());
        AgwpeServlet station = new AgwpeServlet();
        assertNull(station.getId());

        holder.close();
        StandIn.await("the registration", () -> station.open() && station.getId() != null);
        station.close();
    }

    @Test
    public void configurationErrors() throws Exception {
        // Port 8000 only fills the setting. Both cases fail on the station id or the message path,
        // the latter being a plain file where a folder is needed.
        configure("", folder.getRoot(), 8000);
        assertFalse(AgwpeServlet.servlet.isValid());
        configure("A", folder.newFile("notAFolder"), 8000);
        assertFalse(AgwpeServlet.servlet.isValid());
    }
}
