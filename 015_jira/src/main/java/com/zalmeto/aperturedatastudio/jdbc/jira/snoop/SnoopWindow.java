/*
 * Swing dialog that shows snoop output in a text area, with On/OFF and Close buttons. create
 * builds an owner JFrame carrying the icon, and the constructor lays out the dialog, sizes it to
 * 400x300 and shows it. print and println append text only while logging is enabled, and println
 * also keeps the text to its last 1,000,000 characters. The toggle button flips the flag, writing
 * a pause marker before turning it off. Closing disposes the dialog and then its owner frame, and
 * ends the process when exitOnClose is set.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.snoop;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

//////////////////////////////////////////////////////////////////////////////
//
//   Class : SnoopWindow
//
//   Use   : Displays the Snoop Scope window.
//

class SnoopWindow extends JDialog implements ActionListener {
  //////////////////////////////////////////////////////////////////////////////
  ///     Data Members
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Revision keyword filled in by the source control system.
   */
  private static String footprint = "$Revision$";
  /**
   * Owner of this dialog; it is disposed once the dialog reports WINDOW_CLOSED.
   */
  private JFrame frame;
  private TextArea outputArea = new TextArea();
  private JButton closeButton = new JButton();
  private JButton toggleButton = new JButton();
  /**
   * Read and written through the synchronized accessors; it starts true so output appears as soon
   * as the window exists.
   */
  private volatile boolean enabled = true; // Start with logging "On"
  /**
   * When true, closing the dialog calls Runtime.exit(0) and ends the whole process.
   */
  private boolean exitOnClose = false;

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : create
  //
  //   Use    : Create the owner JFrame and the SnoopWindow object.
  //

  static SnoopWindow create(boolean exitOnClose) {
    JFrame frame = new JFrame();

    // Set the application icon.
    Image appIcon;
    // The icon is loaded as a classpath resource named SnoopScope.gif, next to this class.
    ImageIcon icon = new ImageIcon(SnoopWindow.class.getResource("SnoopScope.gif"));
    appIcon = icon.getImage();
    frame.setIconImage(appIcon);

    return (new SnoopWindow(frame, exitOnClose));
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// The Constructor
  //////////////////////////////////////////////////////////////////////////////

  SnoopWindow(JFrame frame, boolean exitOnClose) {
    // The frame is passed as owner, so the dialog is tied to it.
    super(frame);

    this.exitOnClose = exitOnClose;

    this.frame = frame;

    // Any exception from init, setBounds or show is caught and ignored, so the constructor returns
    // even when layout fails.
    try {
      init();

      // Placed at the top-left corner of the screen, 400 pixels wide by 300 high.
      setBounds(0, 0, 400, 300);

      // Go visible.
      show();
    } catch (Exception e) {
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Methods
  //////////////////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : print
  //
  //   Use    : Append some characters to the text frame
  //

  void print(String text) {
    // While paused, text is dropped rather than buffered.
    if (!this.isLogging()) {
      return;
    }

    // Unlike println, print does not apply the length limit.
    outputArea.append(text);
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : println
  //
  //   Use    : Append a line to the text frame
  //

  void println(String text) {
    if (!this.isLogging()) {
      return;
    }

    outputArea.append(text);
    outputArea.append("\r\n");

    // Trim the length
    String body = outputArea.getText();
    // The whole text is read back after every line. For example, at 1,000,010 characters the first
    // 10 are dropped and the last 1,000,000 are kept.
    if (body.length() > 1000000) {
      body = body.substring(body.length() - 1000000, body.length());
      outputArea.setText(body);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : init
  //
  //   Use    : Build the window contents
  //

  private void init() throws Exception {
    // Enabling window events makes processWindowEvent receive closing and closed events without a
    // registered listener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    setTitle("Snoop Scope");
    JPanel panel1 = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel buttonPanel = new JPanel();
    JPanel outPanel = new JPanel();
    JPanel bufferPanel = new JPanel();
    JLabel output = new JLabel();
    BorderLayout borderLayout5 = new BorderLayout();
    GridLayout gridLayout1 = new GridLayout();
    FlowLayout flowLayout2 = new FlowLayout();
    bufferPanel.setLayout(borderLayout2);
    panel1.setMaximumSize(new Dimension(325, 175));
    panel1.setMinimumSize(new Dimension(300, 150));
    panel1.setPreferredSize(new Dimension(300, 150));
    panel1.setToolTipText("");
    panel1.setLayout(borderLayout5);
    bufferPanel.setMinimumSize(new Dimension(300, 103));
    buttonPanel.setLayout(flowLayout2);
    closeButton.setToolTipText("Closes Snoop Scope");
    // The mnemonics give Alt+C for Close and Alt+O for the toggle.
    closeButton.setMnemonic('C');
    closeButton.setText("Close");
    closeButton.addActionListener(this);

    toggleButton.setToolTipText("Pauses or Un-Pauses Snoop Scope");
    toggleButton.setMnemonic('O');
    toggleButton.setText("On / OFF");
    toggleButton.addActionListener(this);

    // A default GridLayout holding one component lets the text area fill the output panel.
    outPanel.setLayout(gridLayout1);

    bufferPanel.add(outPanel, BorderLayout.CENTER);

    // Add a text area for snoop output
    outPanel.add(outputArea, null);

    // Add buttons
    buttonPanel.add(toggleButton, null);
    buttonPanel.add(closeButton, null);

    panel1.add(buttonPanel, BorderLayout.SOUTH);
    panel1.add(bufferPanel, BorderLayout.CENTER);
    getContentPane().add(panel1, BorderLayout.CENTER);
    this.setResizable(true);

    // A monospaced font keeps columns of snooped data aligned.
    outputArea.setFont(new Font("Courier", Font.PLAIN, 12));
    outputArea.setText("");
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : processWindowEvent
  //
  //   Use    : Handle closing of the window
  //

  protected void processWindowEvent(WindowEvent e) {
    // Closing from the title bar disposes the dialog, which leads to the WINDOW_CLOSED event
    // handled next; the Close button reaches the same path through cancel.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      cancel();
    }
    if (e.getID() == WindowEvent.WINDOW_CLOSED) {
      // The owner frame is released only after the dialog itself has closed, and the process exit
      // comes after that.
      frame.dispose();
      if (exitOnClose) {
        Runtime.getRuntime().exit(0);
      }
    }
    // Passed on so the default dialog handling still runs for every event.
    super.processWindowEvent(e);
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : cancel
  //
  //   Use    : Close this dialog.
  //

  void cancel() {
    this.dispose();
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : isLogging
  //
  //   Use    : Return whether logging is on.
  //

  synchronized boolean isLogging() {
    return enabled;
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : setLogging
  //
  //   Use    : Turn logging on or off.
  //

  synchronized void setLogging(boolean enable) {
    enabled = enable;
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //   Method : actionPerformed
  //
  //   Use    : Handle the Close and On / OFF buttons
  //

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == closeButton) {
      cancel();
    }

    if (evt.getSource() == toggleButton) {
      // The marker is printed while logging is still on, because println drops text once the flag
      // is false. Turning logging back on writes no marker.
      if (isLogging()) {
        println("");
        println("*** Snoop Scope Paused Here ***");
        setLogging(false);
      } else {
        setLogging(true);
      }
    }

  } // end of actionPerformed

}
