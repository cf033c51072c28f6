package com.obderen.communication;

import com.ultimeth.util.JFontChooser;
import com.ultimeth.util.Log;
import com.ultimeth.util.LogPane;
import com.ultimeth.util.Tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Each instance is one tab of the shared tabbed pane. The static fields hold state shared by every
 * tab, "unproto" is the unconnected tab, and connected tabs are found by remote callsign in
 * connections.
 */
class AgwpeTerminal extends Box {
    
    private static final String           TITLE                      = "AX.25 packet terminal for AGWPE";
    private static final String           COPYRIGHT                  = "Copyright © 2005 by Alex Sample";
    
    /**
     * Carriage return appended to every outgoing message line, in both unconnected and connected
     * sends.
     */
    private static final char             endOfLine                  = 0x0d;
    
    private static final JFrame           jFrame                     = new JFrame(TITLE);
    private static final JTabbedPane      jTabbedPane                = new JTabbedPane();
    
    // Initialize the connection registry.
    private static final Map<String, AgwpeTerminal >
                                       connections                   = new HashMap<String, AgwpeTerminal>();
                                                                                 
    /**
     * Every window and pop-up menu that must follow a Look & Feel change is listed here. Pop-up
     * menus are added because a hidden pop-up is not in the frame's component tree.
     */
    private static final AbstractList<Component >
                                       uiComponents               = new ArrayList<Component >();
    
    private static final Preferences      preferences                = Preferences.userNodeForPackage(AgwpeTerminal.class);
    
    /**
     * Static fields initialize in textual order, so everything this constructor touches (frame,
     * tab pane, map, component list, preferences) must stay declared above it. While this
     * constructor runs, unproto itself is still null.
     */
    private static final AgwpeTerminal    unproto                    = new AgwpeTerminal();
    
    private static String                 localCall;                           // Local Call-sign
    private static int                    agwpePort                  = 0;      // AGWPE port
    private static String                 inetHost                   = "localhost";
    private static int                    inetPort                   = 8000;
    private static String                 userName;                            // AGWPE Full Access User Name
    private static String                 password;                            // AGWPE Full Access Password
    
    private static AgwpeSocket            agwpeSocket;
    
    public static void main(final String[] args) {
        
        jFrame.getContentPane().add(jTabbedPane);
        
        // Arguments are "call[:agwpePort] host[:tcpPort] user password", e.g. "AB1CD:1
        // localhost:8000" sets call AB1CD, AGWPE port 1, host localhost, TCP port 8000. Each case
        // falls into the next, so giving N arguments parses arguments N down to 1. More than four
        // arguments match default, and nothing is parsed.
        switch (args.length) {          // Intentionally fall through
        case 4:     password = args[3];
        case 3:     userName = args[2];
        case 2:     final StringTokenizer tokenizer = new StringTokenizer(args[1], ":");
                    inetHost = tokenizer.nextToken();
                    if (tokenizer.hasMoreTokens())
                        try {
                            // A non-numeric port fails before assignment, so the default 8000 is
                            // kept.
                            inetPort = Integer.parseInt(tokenizer.nextToken()); }
                        catch (final Exception exc) {
                            unproto.log.log(Level.SEVERE, "Invalid configuration TcpIp port", exc); }
        case 1:     final StringTokenizer callsign = new StringTokenizer(args[0], ":");
                    // Upper-cased so the exact equals() match against received callsigns in listen
                    // works.
                    localCall = callsign.nextToken().toUpperCase();
                    if (callsign.hasMoreTokens())
                          try {
                              // A non-numeric AGWPE port fails before assignment, so port 0 is
                              // kept.
                              agwpePort = Integer.parseInt(callsign.nextToken()); }
                          catch (final Exception exc) {
                              unproto.log.log(Level.SEVERE, "Invalid configuration AGWPE port", exc); }
        break;
        // With no callsign this only logs, and startup continues with localCall null.
        case 0:     unproto.log.severe("*** No callsign provided ! ***");
        default:
        }
        
        initMenus();
        
        // Initialize the window to a reasonable size.
        jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jFrame.setBounds(200, 10, 1200, 1180);
        jFrame.setVisible(true);
        
        // Listen for AGWPE traffic on a separate thread.
        new Thread() {
            public void run() { listen(); } }.start();
        }                                   // End method main)
    
    private static void initMenus() {
        
        final JMenuBar jMenuBar = new JMenuBar();
        
        // Save the initial Java-compatible name of the current Look & Feel.
        final String  initialLookAndFeelName = UIManager.getLookAndFeel().getName();
        
        uiComponents.add(jFrame);
        jFrame.setJMenuBar(jMenuBar);
        
        JMenuItem       jMenuItem;
        
        final JMenu fileMenu =   new JMenu("File");
        fileMenu.setMnemonic('F');
        jMenuBar.add(fileMenu);
        
        jMenuItem = new JMenuItem("Connect ...");
        jMenuItem.setMnemonic('C');
        jMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                final JDialog       jDialog = new JDialog(jFrame, "Connection Parameters", true);
                final JTextField    callField = new JTextField(10);
                final JTextField    relayField = new JTextField(70);
                final JButton       connectButton = new JButton("Connect");
                
                final Container     container = jDialog.getContentPane();
                container.setLayout(new BoxLayout( container, BoxLayout.Y_AXIS ));
                
                container.add(new JPanel());    // Add space above the box.
                
                final Box callBox = new Box( BoxLayout.X_AXIS );
                callBox.add(new JPanel());    // Add space at the left.
                callBox.add(new JLabel("Destination station: "));      // Add a label.
                callBox.add(callField);
                callBox.add(new JPanel());    // Add space at the right.
                container.add(callBox);
                
                container.add(new JPanel());    // Add space above the box.
                
                final Box relayBox = new Box( BoxLayout.X_AXIS );
                relayBox.add(new JPanel());    // Add space at the left.
                relayBox.add(new JLabel("Relay stations: "));      // Add a label.
                relayBox.add(relayField);
                relayBox.add(new JPanel());    // Add space at the right.
                container.add(relayBox);
                
                container.add(new JPanel());    // Add space above the box.
                
                final Box connectBox = new Box( BoxLayout.X_AXIS );
                connectBox.add(new JPanel());    // Add space at the left.
                connectBox.add(connectButton);
                connectBox.add(new JPanel());    // Add space at the right.
                container.add(connectBox);

                container.add(new JPanel());    // Add space below the box.
                
                // Limit the station field to its preferred size.
                callField.setMaximumSize(callField.getPreferredSize());
                
                final ActionListener connectListener = new ActionListener() {
                    public void actionPerformed(final ActionEvent actionEvent) {
                        final String to =  callField.getText().toUpperCase();
                        final byte[] relays = AgwpeSocket.Segment.buildRelays( relayField.getText().toUpperCase() );
                        // Frame type 'v' carries a relay path; 'C' is a direct connect when no
                        // relays were entered.
                        final char   connect   = (relays != null) ? AgwpeSocket.Segment.Type.CONNECT_VIA : AgwpeSocket.Segment.Type.CONNECT;
                        try {
                            // If the listener thread has not opened the socket yet, the resulting
                            // exception is caught and logged like any send failure.
                            agwpeSocket.send(new AgwpeSocket.Segment( agwpePort, connect, 0, localCall, to, relays)); }
                        catch (final Exception exc) {
                            unproto.log.log(Level.SEVERE, "Communications error sending a message", exc); }
                        // The dialog closes whether or not the send succeeded.
                        jDialog.dispose(); } };
                
                connectButton.addActionListener(connectListener);
                callField.addActionListener(connectListener);
                relayField.addActionListener(connectListener);
                
                // Size the dialog as preferred and position in the center of the application window.
                jDialog.pack();
                jDialog.setLocation(-jDialog.getWidth()/2, -jDialog.getHeight()/2);
                jDialog.setLocationRelativeTo(jFrame);
                
                // Display the dialog box, disabling all interaction with the rest of the application windows.
                jDialog.setVisible(true);
                }                               // End method actionPerformed
            } );
        fileMenu.add(jMenuItem);
        
        fileMenu.addSeparator();                // Separate
        
        jMenuItem = new JMenuItem("Exit");
        jMenuItem.setMnemonic('E');
        jMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                switch(JOptionPane.showConfirmDialog(jFrame, "Do you really want to exit?", "Exit",
                                                     JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
                // Only OK exits; Cancel or closing the dialog does nothing.
                case JOptionPane.OK_OPTION:    System.exit(0); }
                }                               // End method actionPerformed
            } );
        fileMenu.add(jMenuItem);
        
        // Add a menu for WINDOW FUNCTIONS.
        final JMenu windowMenu =   new JMenu("Window");
        windowMenu.setMnemonic('W');
        
        // Show the pop-up menu of the selected window.
        // Shown later, since the menu's own selection would close it at once.
        windowMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent menuEvent) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        final Component component = jTabbedPane.getSelectedComponent();
                        if (component instanceof AgwpeTerminal)
                            ((AgwpeTerminal)component).jPopupMenu.show(component, component.getWidth()/2, component.getHeight()/2);
                        } } );
                }
            public void menuDeselected(MenuEvent menuEvent) {}
            public void menuCanceled(MenuEvent menuEvent) {}
            } );
        jMenuBar.add(windowMenu);
        
        // Add a menu for OPTIONS.
        final JMenu optionsMenu =   new JMenu("Options");
        optionsMenu.setMnemonic('O');
        jMenuBar.add(optionsMenu);
        
        // Get the last Look & Feel setup (or default to using the native OS).
        final String lookAndFeelName = preferences.get("Window.lookAndFeel", "Native");
        
        // Create a submenu for LOOK & FEEL settings.
        final JMenu      lookAndFeelMenu = new JMenu("Look & Feel");
        final ButtonGroup lookAndFeelGroup = new ButtonGroup();
        JMenuItem lookAndFeelMenuItem = null;
        for (final UIManager.LookAndFeelInfo info: Tools.lookAndFeelInfos) {
            final String      className = info.getClassName();
            final String      name = info.getName();
            final char        letter = Character.toUpperCase(name.charAt(0));
            
            // Create an item in the "Look & Feel" submenu, with its action.
            final JRadioButtonMenuItem radioMenuItem = new JRadioButtonMenuItem(name, name.equals(initialLookAndFeelName));
            radioMenuItem.setToolTipText("Set the Look & Feel to " + name);
            radioMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    try {
                        UIManager.setLookAndFeel(className);
                        unproto.log.config("Setting: " + UIManager.getLookAndFeel().getDescription());
                        // Update existing windows.
                        for (final Iterator<Component> iterator = uiComponents.iterator(); iterator.hasNext(); ) {
                            final Component window = iterator.next();
                            SwingUtilities.updateComponentTreeUI(window);
                            }
                        // Save this choice in the preferences area.
                        preferences.put("Window.lookAndFeel", name); }
                    catch (Exception exc) {
                        unproto.log.log(Level.WARNING, "Error setting the Look & Feel", exc);
                    }                           // End catch
                    }                           // End method actionPerformed
                } );
            lookAndFeelGroup.add(radioMenuItem);
            lookAndFeelMenu.add(radioMenuItem);
            
            // Also select the saved or default Look & Feel.
            if (name.equalsIgnoreCase(lookAndFeelName) ||
                ("Native".equalsIgnoreCase(lookAndFeelName) && className.equals(UIManager.getSystemLookAndFeelClassName())) )
                lookAndFeelMenuItem = radioMenuItem;
            }                                       // End for
        
        optionsMenu.add(lookAndFeelMenu);
        
        // Make sure a Look & Feel is set.
        if (lookAndFeelMenuItem != null)
            lookAndFeelMenuItem.doClick();
        else
            unproto.log.warning("*** '" + lookAndFeelName + "' initial look and feel not found, using default ***");
        
        final JMenu helpMenu =   new JMenu("Help");
        helpMenu.setMnemonic('H');
        jMenuBar.add(helpMenu);
        
        jMenuItem = new JMenuItem("About");
        jMenuItem.setMnemonic('A');
        jMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                JOptionPane.showMessageDialog(jFrame, TITLE + Log.endOfLine + COPYRIGHT,
                                              "About", JOptionPane.INFORMATION_MESSAGE);
                }
            } );
        helpMenu.add(jMenuItem);
        
        }                                   // End method initMenus
    
    /**
     * Builds this tab's pop-up menu. Both constructors pass this, so terminal is always the tab
     * that owns the menu.
     */
    private void initMenus(final AgwpeTerminal terminal) {
        
        uiComponents.add(jPopupMenu);
        
        JMenuItem         jMenuItem;
        
        jMenuItem = new JMenuItem("Disconnect");
        jMenuItem.setMnemonic('D');
        jMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                // Only the unconnected tab has a null remoteCall.
                if (terminal.remoteCall == null)
                    JOptionPane.showMessageDialog(jFrame, "This window does not have an active connection !", "Disconnect", JOptionPane.ERROR_MESSAGE );
                else
                    try {
                        agwpeSocket.send( new AgwpeSocket.Segment( agwpePort, AgwpeSocket.Segment.Type.DISCONNECT, 0, localCall, terminal.remoteCall, null ) ); }
                    catch (final Exception exc) {
                        unproto.log.log(Level.SEVERE, "Communications error sending a message", exc); }
                }                               // End method actionPerformed
            } );
        jPopupMenu.add(jMenuItem);
        
        jMenuItem = new JMenuItem("Clear window");
        jMenuItem.setMnemonic('C');
        jMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                terminal.handler.clear(); }
            } );
        jPopupMenu.add(jMenuItem);
        
        // A tab can be removed only when it belongs to a connection and its message field is no
        // longer editable. The field becomes read-only when a 'd' disconnect arrives in listen.
        jMenuItem = new JMenuItem("Delete window");     // Don't allow the unconnected tab to be deleted.
        jMenuItem.setMnemonic('D');
        jMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                String message = "Non-connection windows cannot be deleted !";
                final Component component = jTabbedPane.getSelectedComponent();
                if (terminal.remoteCall != null) {      // Is this window for a valid connection ?
                    message = "Windows with active connections cannot be deleted !";
                    if (!terminal.messageField.isEditable()) {
                        jTabbedPane.remove(component);
                        return; } }             // End if
                JOptionPane.showMessageDialog(jFrame, message, "Tabbed Window Delete", JOptionPane.ERROR_MESSAGE ); }
            } );
        jPopupMenu.add(jMenuItem);
        
        // Add the option to select a text font.
        jMenuItem = new JMenuItem( "Select Font" );
        jMenuItem.setToolTipText("Select the default text font");
        jMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                final JFontChooser fontChooser = new JFontChooser( jFrame, "Select a font", terminal.textFont );
                fontChooser.setVisible( true );
                final Font newFont = fontChooser.getSelectedFont();
                if (newFont != null) {          // If a font was chosen ...
                    terminal.textFont = newFont;
                    terminal.handler.pane.setFont(newFont);
                    // Only the unconnected tab's font is persisted; connected tabs copy it when
                    // they are created.
                    if (terminal == unproto) {  // Save the choice of the unconnected window.
                        preferences.put("Window.font.name", newFont.getName());
                        preferences.putInt("Window.font.style", newFont.getStyle());
                        preferences.putInt("Window.font.size", newFont.getSize()); }
                    terminal.log.config("Setting: font '" + newFont.getName() + "', " + newFont.getSize() + "pt"); } }
            } );
        jPopupMenu.add( jMenuItem );                // End jFontChooserItem action
        
        // Get the last logging level used (or default to the one we're using).
        final String initialLevelName = (unproto != null ? unproto : terminal).handler.getLevel().getName();
        final String levelName = preferences.get("Log.level", initialLevelName);
        
        final JMenu levelMenu =   new JMenu("Logging level");
        final ButtonGroup levelGroup = new ButtonGroup();
        JMenuItem levelMenuItem = null;
        for (final Level level: LogPane.levels) {
            final String name = level.getName();
            
            final JRadioButtonMenuItem radioMenuItem = new JRadioButtonMenuItem( Tools.initialCase( name ), name.equals(initialLevelName) );
            radioMenuItem.setToolTipText("Set the " + name + " level of activity logging");
            radioMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent actionEvent) {
                    // The level goes to the tab whose menu holds this item.
                    terminal.handler.setLevel(level);
                    // Only the unconnected tab's level is persisted.
                    if (terminal == unproto)
                        // Save this choice in the preferences area.
                        preferences.put("Log.level", name);
                    terminal.log.config("Setting: The " + name + " level of activity logging"); }
                } );
            levelGroup.add(radioMenuItem);
            levelMenu.add(radioMenuItem);
            
            // Also select the saved or default level of activity logging.
            if (name.equalsIgnoreCase(levelName))
                levelMenuItem = radioMenuItem;
            }                                       // End for
        
        jPopupMenu.add(levelMenu);
        
        // Make sure a level of activity logging is set
        if (levelMenuItem != null)
            levelMenuItem.doClick();
        else
            unproto.log.warning("'" + levelName + "' initial logging level not found, using default");
        
        }                                   // End method initMenus)
    
    /**
     * Handshake order: version request 'R', optional login 'P', callsign registration 'X', then
     * 'G', 'm' and 'H' requests. After that every incoming segment is routed to a tab. The two
     * receive() calls assume the next segment is the reply to the request just sent.
     */
    private static void listen() {
        
        // Try to make all the socket connections.
        try {
            agwpeSocket = new AgwpeSocket(inetHost, inetPort);
            
            // Ask AGWPE for its version.
            agwpeSocket.send(new AgwpeSocket.Segment( agwpePort, AgwpeSocket.Segment.Type.VERSION, 0, null, null, null));
            AgwpeSocket.Segment segment = agwpeSocket.receive();
            // The version is printed from two values read at byte offsets 0 and 4 of the reply
            // body.
            unproto.log.info("AGWPE version: " + AgwpeSocket.Segment.extract(segment.body, 0) + "." + AgwpeSocket.Segment.extract(segment.body, 4));
            
            if (userName != null) {             // Log in for full functions.
                // Fixed login body of 510 bytes: user name written at offset 0, password at offset
                // 255.
                final byte[] body = new byte[510];
                AgwpeSocket.Segment.insert( userName, body, 0 );
                AgwpeSocket.Segment.insert( password, body, 255 );
                agwpeSocket.send( new AgwpeSocket.Segment( agwpePort, AgwpeSocket.Segment.Type.LOGIN, 0, null, null, body) ); }
            
            // Register the local callsign.
            agwpeSocket.send(new AgwpeSocket.Segment( agwpePort, AgwpeSocket.Segment.Type.REGISTER, 0, localCall, null, null));
            segment = agwpeSocket.receive();
            // A non-zero first body byte means the callsign was registered.
            unproto.log.info(localCall + " registration " + (segment.body[0] != 0 ? "succeeded" : "failed"));
            
            // Send the 'G', 'm' and 'H' requests.
            agwpeSocket.send(new AgwpeSocket.Segment( agwpePort, AgwpeSocket.Segment.Type.PORTS_INFO, 0, null, null, null));
            agwpeSocket.send(new AgwpeSocket.Segment( agwpePort, AgwpeSocket.Segment.Type.MONITOR_TOGGLE, 0, null, null, null));
            agwpeSocket.send(new AgwpeSocket.Segment( agwpePort, AgwpeSocket.Segment.Type.HEARD, 0, null, null, null));
            // Ends only when an exception escapes; it is logged and this thread then stops.
            while (true) {
                segment = agwpeSocket.receive();
                unproto.log.finer("=====" + " Port: " + segment.port + "; type: " + segment.type +
                              "; pid: " + segment.pid + "; from: " + segment.from + "; to: " + segment.to + " =====");
                final String call;
                AgwpeTerminal terminal;
                switch (segment.type) {
                    case AgwpeSocket.Segment.Type.CONNECT:           // Connection established
                        // A new tab is created per connection and keyed by the calling station. A
                        // repeated 'C' from the same call replaces the map entry, but the earlier
                        // tab stays in the pane.
                        // The tab is built on the event thread, which also reads uiComponents.
                        final String from = segment.from;
                        final AgwpeTerminal[] created = new AgwpeTerminal[1];
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() { created[0] = new AgwpeTerminal(from); } } );
                        terminal = created[0];
                        terminal.log.info(segment.body());
                        connections.put(segment.from, terminal);
                        continue;
                    case AgwpeSocket.Segment.Type.CONNECTED_DATA:    // Data from a connected station
                        terminal = connections.get(segment.from);
                        // Data from a station with no open tab falls through to the unconnected
                        // tab.
                        if (terminal != null) {
                            terminal.log.log(Level.ALL, "[" + segment.type + "] " + segment.body());
                            continue; }
                        break;
                    case AgwpeSocket.Segment.Type.HEARD:             // Heard stations
                        // A heard list with a blank callsign is skipped entirely.
                        if (segment.from.trim().length() == 0) continue;    // An empty list
                        break;
                    case AgwpeSocket.Segment.Type.INFO_FRAME:
                    case AgwpeSocket.Segment.Type.RAW_FRAME:
                    case AgwpeSocket.Segment.Type.SUPERVISORY_FRAME: // Frames belonging to a connection
                        // The remote end is whichever address is not the local call: the sender
                        // when the frame is addressed to us, otherwise the recipient.
                        call = segment.to.equals( localCall ) ?  segment.from : segment.to;
                        terminal = connections.get( call );
                        if (terminal != null) {
                            terminal.log.finest("[" + segment.type + "] " + segment.body());
                            continue; }
                        break;
                    case AgwpeSocket.Segment.Type.MONITORED_FRAME:   // Frames sent to a connected station
                        // Outgoing frames are keyed by their destination, not their source.
                        terminal = connections.get(segment.to);
                        if (terminal != null) {
                            terminal.log.finest("[" + segment.type + "] " + segment.body());
                            continue; }
                        break; 
                    case AgwpeSocket.Segment.Type.DISCONNECT:        // Disconnect indicator.
                        terminal = connections.get( segment.from );
                        if (terminal != null) {
                            // Disable the messaging field and expose the change.
                            terminal.messageField.setEditable(false);
                            terminal.log.info(segment.body());
                            // Grey out the text area.
                            terminal.handler.pane.setBackground(Color.LIGHT_GRAY);
                            // Mark the disconnected tab text.
                            jTabbedPane.setTitleAt(jTabbedPane.indexOfComponent(terminal), "[" + terminal.remoteCall + "]");
                            // After removal, later frames from this station land in the
                            // unconnected tab, and a new 'C' opens a fresh tab.
                            connections.remove(terminal.remoteCall);
                            continue; }
                        break;
                    default:                        // Just log all other segment ...
                    }                           // End switch
                // Every segment not consumed by a continue above ends up here, logged at FINEST in
                // the unconnected tab.
                unproto.log.finest("[" + segment.type + "] " + segment.body()); }  // End forever
        } catch (final Exception exc) {
            unproto.log.log(Level.SEVERE, "Communications error", exc);
            }                                   // End catch
        }                                   // End method listen)
    
    // This private constructor is meant to represent the unconnected tab.
    private AgwpeTerminal() {
        
        super( BoxLayout.Y_AXIS );
        
        log.addHandler(handler);
        
        // Add the LogPane to the application window.
        add(new JScrollPane(handler.pane));
        
        // Setup the text area to wrap at word boundaries.
        handler.pane.setLineWrap(true);
        handler.pane.setWrapStyleWord(true);
        
        // Add the pop-up menu to the output pane.
        handler.pane.addMouseListener(mouseAdapter);
        
        final JTextField callField = new JTextField("CQ", 10);
        final JTextField relayField = new JTextField(70);
        final JButton clearButton = new JButton("Clear");
        
        final Box container = new Box( BoxLayout.Y_AXIS );
        add(container);
        
        // Add the tab.
        jTabbedPane.addTab("Unconnected", null, AgwpeTerminal.this, "Unconnected activity");
        handler.setLevel(Level.CONFIG);
        
        // Called once this tab's default level is set, so the level item clicked inside initMenus
        // replaces it with the saved level.
        initMenus(this);
        
        remoteCall = null;
        
        container.add(new JPanel());    // Add space above the box.
        
        final Box callBox = new Box( BoxLayout.X_AXIS );
        callBox.add(new JPanel());    // Add space at the left.
        callBox.add(new JLabel("Destination station: "));      // Add a label.
        callBox.add(callField);
        callBox.add(new JPanel());    // Add space between the fields.
        callBox.add(new JLabel("Relay stations: "));      // Add a label.
        callBox.add(relayField);
        callBox.add(new JPanel());    // Add space at the right.
        container.add(callBox);
        
        container.add(new JPanel());    // Add space above the box.
        
        final Box clearBox = new Box( BoxLayout.X_AXIS );
        clearBox.add(new JPanel());    // Add space at the left.
        clearBox.add(new JLabel("Message text: "));      // Add a label.
        clearBox.add(messageField);
        clearBox.add(new JPanel());    // Add space before the button.
        clearBox.add(clearButton);
        clearBox.add(new JPanel());    // Add space at the right.
        container.add(clearBox);
        
        container.add(new JPanel());    // Add space below the box.
        
        // Limit the input area to its preferred size.
        container.setMaximumSize(container.getPreferredSize());

        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                // Setting null text empties the field.
                AgwpeTerminal.this.messageField.setText(null); }
            } );

        final ActionListener sendListener = new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                final String to =  callField.getText().toUpperCase();
                // A JTextField's action command defaults to its current text, so this is the
                // message typed.
                String text = actionEvent.getActionCommand();
                text += endOfLine;
                final byte[] relays = AgwpeSocket.Segment.buildRelays( relayField.getText().toUpperCase() );
                // 'V' sends with a relay path and 'M' without.
                final char   type      = (relays != null) ? AgwpeSocket.Segment.Type.TRANSMIT_VIA : AgwpeSocket.Segment.Type.TRANSMIT;
                if (relays != null)
                    text = new String( relays ) + text;
                try {
                    // getBytes() encodes with the platform default charset.
                    agwpeSocket.send(new AgwpeSocket.Segment( agwpePort, type, 0, localCall, to, text.getBytes())); }
                catch (final Exception exc) {
                    log.log(Level.SEVERE, "Communications error sending a message", exc); }
                }                               // End method actionPerformed
            };                                  // End sendListener
        messageField.addActionListener(sendListener);

        // Get the last terminal emulator font setup.
        textFont = new Font(preferences.get("Window.font.name", "Monospaced"), preferences.getInt("Window.font.style", Font.PLAIN), preferences.getInt("Window.font.size", 14));
        handler.pane.setFont(textFont);
        }                                   // End constructor AgwpeTerminal)
    
    // This private constructor is meant to represent a connected tab.
    private AgwpeTerminal(final String remoteCall) {
        
        super( BoxLayout.Y_AXIS );
        
        log.addHandler(handler);
        
        // Add the LogPane to the application window.
        add(new JScrollPane(handler.pane));
        
        // Setup the text area to wrap at word boundaries.
        handler.pane.setLineWrap(true);
        handler.pane.setWrapStyleWord(true);
        
        // Add the pop-up menu to the output pane.
        handler.pane.addMouseListener(mouseAdapter);
        
        initMenus(this);
        
        final JButton clearButton = new JButton("Clear");
        
        final Box container = new Box( BoxLayout.Y_AXIS );
        add(container);
        
        // Add the tab in front of the others.
        jTabbedPane.insertTab(remoteCall, null, AgwpeTerminal.this, remoteCall + " activity", 0);
        handler.setLevel(Level.INFO);
        
        this.remoteCall = remoteCall;
        
        container.add(new JPanel());    // Add space above the box.
        
        final Box clearBox = new Box( BoxLayout.X_AXIS );
        clearBox.add(new JPanel());    // Add space at the left.
        clearBox.add(new JLabel("Message text:"));      // Add a label.
        clearBox.add(messageField);
        clearBox.add(new JPanel());    // Add space before the button.
        clearBox.add(clearButton);
        clearBox.add(new JPanel());    // Add space at the right.
        container.add(clearBox);
        
        container.add(new JPanel());    // Add space below the box.
        
        // Limit the input area to its preferred size.
        container.setMaximumSize(container.getPreferredSize());

        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                AgwpeTerminal.this.messageField.setText(null); }
            } );

        final ActionListener sendListener = new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                String text = actionEvent.getActionCommand();
                text += endOfLine;
                try {
                    agwpeSocket.send(new AgwpeSocket.Segment( agwpePort, AgwpeSocket.Segment.Type.CONNECTED_DATA, 0, localCall, remoteCall, text.getBytes())); }
                catch (final Exception exc) {
                    log.log(Level.SEVERE, "Communications error sending a message", exc); }
                }                               // End method actionPerformed
            };                                  // End sendListener
        messageField.addActionListener(sendListener);

        // Get the last terminal emulator font setup from the unconnected tab.
        textFont = unproto.textFont;
        handler.pane.setFont(textFont);
        repaint();
        }                                   // End constructor AgwpeTerminal)
    
    /**
     * Both press and release are checked because platforms differ in which one is the pop-up
     * trigger.
     */
    private final MouseAdapter  mouseAdapter               = new MouseAdapter() {
        public void mousePressed(final MouseEvent e) {
            if (e.isPopupTrigger())
                Tools.showMenu(jPopupMenu, e); }
        public void mouseReleased(final MouseEvent e) {
            if (e.isPopupTrigger())
                Tools.showMenu(jPopupMenu, e); }
        };
    
    /**
     * These instance fields are initialized before either constructor body runs, even though they
     * are declared below the constructors, so the constructors can use them.
     */
    private final JPopupMenu    jPopupMenu = new JPopupMenu();
    
    private final JTextField    messageField = new JTextField(100);
    
    private final Logger        log = Log.get(getClass());
    private final LogPane       handler = new LogPane(new JTextArea());
    
    /**
     * Null only for the unconnected tab; this is how the menu actions tell the two kinds of tab
     * apart.
     */
    private final String        remoteCall;
    
    private       Font          textFont; }
