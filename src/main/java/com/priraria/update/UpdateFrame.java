/*
 * Applies pending patches, shows a progress window only when patches exist, then launches one of
 * two programs. The constructor does all the work in order: build and center the window, pick an
 * updater by the running Java version, apply patches, choose the program by whether patches were
 * applied, and start it with Runtime.exec. main then exits the JVM, which closes the window; the
 * started program is not waited for.
 */
package com.priraria.update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class UpdateFrame extends JFrame {
	JPanel infoPanel = new JPanel();
	JPanel logoPanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	JLabel logoLabel = new JLabel();
	BorderLayout borderLayout2 = new BorderLayout();
	JScrollPane infoScrollPane = new JScrollPane();
	JTextArea infoArea = new JTextArea();
	TitledBorder infoBorder;
	JPanel titlePanel = new JPanel();
	FlowLayout flowLayout1 = new FlowLayout();
	JLabel titleLabel = new JLabel();
	/**
	 * Set when patches were found; selects runApp over noRunApp and adds the three-second pause.
	 */
	boolean updateRan = false;
	/**
	 * Shown in the version label and in LiteUpdater's found-update message.
	 */
	public static String VERSION = "1.1.1";
	JLabel versionLabel = new JLabel();
	private String stRunPath;
	private String stOS;

	public UpdateFrame(String patchDir, String jarDir, String noRunApp, String runApp ) {
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		setSize( 500, 300 );
		centerFrame();
		Properties props = System.getProperties();
		// Install directory from a launcher-supplied system property, falling back to the current
		// directory.
		stRunPath = System.getProperty("lax.root.install.dir");
		if ( stRunPath == null ) {
		  stRunPath = ".";
		}
		stOS = props.getProperty("os.name");
		String javaVersion = props.getProperty("java.version");
		// Plain String comparison, character by character: "1.1.8" sorts below "1.2.0" and takes
		// the LiteUpdater branch, while "1.4.2" sorts above it.
		if ( javaVersion.compareTo("1.2.0") >= 0 ) {
			Updater updater = new Updater( patchDir, jarDir );
			// Registered before isUpdates here, while the other branch registers after it, so
			// there the found-update message reaches only standard output and the log file.
			updater.registerOutArea( infoArea );
			if ( updater.isUpdates() ) {
				updateRan = true;
				this.show();
				updater.doUpdates();
			}
			// Called whether or not patches were found.
			updater.commitIniChanges();
		} else {
			LiteUpdater updater = new LiteUpdater( patchDir, jarDir );
			if ( updater.isUpdates() ) {
				updateRan = true;
				this.show();
				updater.registerOutArea( infoArea );
				updater.doUpdates();
			}
		}
		String command;
		if ( updateRan ) {
			command = runApp;
			// Leaves the update messages on screen before the next program starts.
			this.delaySecs( 3 );
		} else {
			command = noRunApp;
		}
		String[] commands;
		// On Mac OS X the program is an application bundle started with "open": stRunPath "." and
		// command "Client" give {"open", "./Client.app"}; elsewhere, with a "/" separator, the
		// single command is "./Client".
		if ( stOS.indexOf("Mac OS X") != -1 ) {
			command = stRunPath + File.separator + command + ".app";
			commands = new String[] {"open", command};
		} else {
			command = stRunPath + File.separator + command;
			commands = new String[] {command};
		}
		try {
			System.err.println( "Executing '" + command + "'..." );
			// exec starts the process and returns without waiting; a failure is printed and the
			// JVM still exits.
			Runtime.getRuntime().exec( commands );
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Text pane in the center, logo loaded from the class's package on the west, title and version
	 * on the north. The text area is disabled so it takes no input, with a black disabled-text
	 * color so messages stay readable.
	 */
	private void jbInit() throws Exception {
		infoBorder = new TitledBorder("");
		getContentPane().setBackground(new Color(204, 204, 204));
		setResizable(false);
		setTitle("Priraria Auto Updater");
		getContentPane().setLayout(borderLayout1);
		infoPanel.setLayout(borderLayout2);
		logoPanel.setLayout(flowLayout2);
		logoLabel.setIcon(new ImageIcon(UpdateFrame.class.getResource("building.gif")));
		infoArea.setWrapStyleWord(true);
		infoArea.setLineWrap(true);
		infoArea.setEnabled(false);
		infoArea.setDisabledTextColor(Color.black);
		infoArea.setBackground( new Color(204, 204, 204) );
		infoArea.setEditable(false);
		infoScrollPane.setBorder(infoBorder);
		infoBorder.setTitle("Update Info");
		infoBorder.setBorder(BorderFactory.createEtchedBorder());
		infoBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 12));
		infoBorder.setTitleColor(Color.black);
		titlePanel.setLayout(flowLayout1);
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 18));
		titleLabel.setForeground(Color.black);
		titleLabel.setText("Priraria Auto-Updater");
		versionLabel.setFont(new Font("Dialog", Font.BOLD, 11));
		versionLabel.setForeground(Color.gray);
		versionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		versionLabel.setText( "(Version " + UpdateFrame.VERSION + ")" );
		versionLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		versionLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		flowLayout1.setHgap(20);
		this.getContentPane().add( infoPanel, BorderLayout.CENTER );
		infoPanel.add( infoScrollPane, BorderLayout.CENTER );
		infoScrollPane.getViewport().add( infoArea, null );
		this.getContentPane().add(logoPanel, BorderLayout.WEST);
		logoPanel.add(logoLabel, null);
		this.getContentPane().add(titlePanel, BorderLayout.NORTH);
		titlePanel.add(titleLabel, null);
		titlePanel.add( versionLabel, null );
	}

	public static void main(String[] args) {
		try {
			// Arguments are positional; extra ones are ignored.
			if ( args.length < 4 ) {
				System.out.println("Usage: UpdateFrame <patch dir> <jar dir> <app if no patch> <app if patch>");
				System.exit(1);
			}
			String patchDir = args[0];
			String jarDir = args[1];
			String noRunApp = args[2];
			String runApp = args[3];
			UpdateFrame frame = new UpdateFrame( patchDir, jarDir, noRunApp, runApp );
			// Reached after the constructor launched the next program; exiting also disposes the
			// window.
			System.exit(0);
		} catch( ThreadDeath td ){

		}
	}

	/**
	 * Clamps the frame size to the screen so the origin is never negative; a 500x300 frame on a
	 * 1024x768 screen lands at (262, 234).
	 */
	private void centerFrame() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = getSize();

		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}

		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}

		setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	/**
	 * wait needs this object's monitor, hence synchronized; nothing calls notify, so it returns
	 * after delay*1000 ms, and an interruption is swallowed.
	 */
	private synchronized void delaySecs(int delay) {
		try {
			wait(delay * 1000);
		}
		catch (Exception e) {}
	}
}
