package com.obderen.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The terminal as its main starts it, and stations on the stand-in that talk to it.
 */
public class AgwpeTerminalTest {

    private static int port;
    private static JTabbedPane tabs;

    @BeforeClass
    public static void startTerminal() throws Exception {
        port = StandIn.start().getPort();
        // The level goes into the preferences before main runs, so the terminal finds it already
        // saved at start.
        Preferences.userNodeForPackage(AgwpeTerminal.class).put("Log.level", "FINER");
        // The call is given in lower case, and the registration line checked below shows it
        // upper-cased.
        AgwpeTerminal.main(new String[] { "w1aw", "localhost:" + port });
        for (Frame frame : Frame.getFrames()) {
            tabs = find(frame, JTabbedPane.class).get(0);
        }
        StandIn.await("the registration", () -> text(tabs.indexOfTab("Unconnected")).contains("W1AW registration succeeded"));
    }

    /**
     * Searches depth first, adding a component before its children, so an index into the result
     * follows tree order.
     */
    private static <T> List<T> find(Component component, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container)component).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    private static String text(int tab) {
        return find(tabs.getComponentAt(tab), JTextArea.class).get(0).getText();
    }

    // A second station, registered, whose request the stand-in has handled
    private static AgwpeSocket station(String call, char request, String to) throws Exception {
        AgwpeSocket station = new AgwpeSocket("localhost", port);
        // The timeout matches StandIn.await's 15 seconds, so a missing reply fails the test
        // instead of blocking it.
        station.setSoTimeout(15000);
        station.send(new AgwpeSocket.Segment(0, 'X', 0, call, null, null));
        assertEquals(1, station.receive().body[0]);
        station.send(new AgwpeSocket.Segment(0, request, 0, call, to, null));
        station.send(new AgwpeSocket.Segment(0, 'H', 0, null, null, null));
        receive(station, 'H');
        return station;
    }

    private static AgwpeSocket.Segment receive(AgwpeSocket station, char type) throws Exception {
        // Frames of other types are skipped. The socket timeout ends the wait when none of the
        // wanted type comes.
        for (AgwpeSocket.Segment segment; ; ) {
            if ((segment = station.receive()).type == type) {
                return segment;
            }
        }
    }

    @Test
    public void savedLoggingLevelApplies() throws Exception {
        // Frame lines of type G appear in the log only at FINER, so seeing one shows the saved
        // level took effect.
        StandIn.await("the frames logged at FINER", () -> text(tabs.indexOfTab("Unconnected")).contains("; type: G;"));
    }

    @Test
    public void connectedStationGetsItsOwnTab() throws Exception {
        AgwpeSocket station = station("K1ABC", 'C', "W1AW");
        StandIn.await("the K1ABC tab", () -> tabs.indexOfTab("K1ABC") >= 0);

        station.send(new AgwpeSocket.Segment(0, 'D', 0, "K1ABC", "W1AW", "Hello W1AW\r".getBytes()));
        StandIn.await("the data in the K1ABC tab", () -> text(tabs.indexOfTab("K1ABC")).contains("Hello W1AW"));

        // On disconnect the tab stays, and its title gets brackets.
        station.send(new AgwpeSocket.Segment(0, 'd', 0, "K1ABC", "W1AW", null));
        StandIn.await("the [K1ABC] title", () -> tabs.indexOfTab("[K1ABC]") >= 0);
        station.close();
    }

    @Test
    public void unconnectedMessageReachesMonitoringStation() throws Exception {
        AgwpeSocket monitor = station("N0MON", 'm', null);
        // The third text field in tree order of the Unconnected tab is the one whose action
        // transmits.
        JTextField messageField = find(tabs.getComponentAt(tabs.indexOfTab("Unconnected")), JTextField.class).get(2);
        // The field is set and fired on the Swing thread. postActionEvent acts as Enter, and
        // invokeAndWait returns only after it has run.
        SwingUtilities.invokeAndWait(() -> {
            messageField.setText("CQ CQ de W1AW");
            messageField.postActionEvent();
        });
        AgwpeSocket.Segment segment = receive(monitor, 'U');
        assertEquals("W1AW", segment.from);
        assertTrue(segment.body().contains("CQ CQ de W1AW"));
        monitor.close();
    }
}
