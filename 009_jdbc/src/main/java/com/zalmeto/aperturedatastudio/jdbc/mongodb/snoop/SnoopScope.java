package com.zalmeto.aperturedatastudio.jdbc.mongodb.snoop;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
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

/**
 * A utility to display output of a snoop session in real-time.
 */
class SnoopScope extends JDialog implements ActionListener
{
	/** Version stamp */
	private static String footprint = "$Revision$";

	private JFrame frame;
	private TextArea output = new TextArea();
    private JButton closeButton = new JButton();
    private JButton pauseButton = new JButton();
    /**
     * Written by the pause button and read before every append; the accessors are also
     * synchronized.
     */
    private volatile boolean running = true;
    /**
     * When true, closing the window ends the whole JVM with status 0.
     */
    private boolean exitOnClose = false;

    /**
     * Creates an application frame containing the snoop scope output and return a new SnoopScope.
     * 
     * @param exitOnClose boolean which when true results in a complete application exit.
     * @return SnoopScope class that allows programmatic interaction with the Snoop output.
     */
    static SnoopScope create(boolean exitOnClose)
       {
       JFrame frame = new JFrame();
       frame.setIconImage(new ImageIcon(SnoopScope.class.getResource("SnoopScope.gif")).getImage());
		return new SnoopScope(frame, exitOnClose);
	    }

    /**
     * SnoopScope constructor.
     * Using {@link SnoopScope#create(boolean) create} preferred.
     * 
     * @param frame the JFrame which will contain the SnoopScope.
     * @param exitOnClose boolean which when true results in a complete application exit.
     */
	SnoopScope(JFrame frame, boolean exitOnClose)
    {
        super(frame);
        this.exitOnClose = exitOnClose;

        this.frame = frame;

        // Any failure while building or showing the dialog is ignored, so the constructor always
        // returns an instance.
        try
        {
            init();
            // Opens at the screen origin at 400 by 300 pixels.
            setBounds(0, 0, 400, 300);
            show();
        }
        catch (Exception ex)
        {
        }
    }

	/**
	 * Append contents of a string (with no CR) to the scope's output area.
	 * @param theString String to append.
	 */
	void print(String theString)
    {
        // While paused, text is dropped rather than buffered.
        if (!isRunning())
		{
			return;
		}

		output.append(theString);
	}

	/**
	 * Append contents of a string (WITH a CR) to the scope's output area.
	 * @param theString String to append.
	 */
	void println(String theString)
    {
        if (!isRunning())
		{
			return;
		}

		output.append(theString);
		output.append("\r\n");

        // Trimming happens only here; print appends without a limit until the next println. For
        // example, 1,000,010 characters keep the last 1,000,000, dropping the oldest 10.
        String text = output.getText();
        final int MAX_TEXT = 1000000;  // max characters to show in trace window

        if (text.length() > MAX_TEXT)
        {
            text = text.substring(text.length() - MAX_TEXT, text.length());
            output.setText(text);
        }
	}

	/*
	 * Init method for scope frame.
	 * @return none
	 */
	private void init() throws Exception
    {
        // Needed so processWindowEvent receives close events without a registered listener.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        setTitle("Snoop Scope");

        JPanel mainPanel = new JPanel();
        JPanel wrapperPanel = new JPanel();
        JPanel buttonPanel = new JPanel();
        JPanel outputPanel = new JPanel();
        JPanel flowPanel = new JPanel();
        JLabel JLabel1 = new JLabel();

        BorderLayout borderLayout1 = new BorderLayout();
        BorderLayout borderLayout2 = new BorderLayout();
        FlowLayout flowLayout1 = new FlowLayout();
        GridLayout gridLayout1 = new GridLayout();

        wrapperPanel.setLayout(borderLayout1);

        mainPanel.setMaximumSize(new Dimension(325, 175));
        mainPanel.setMinimumSize(new Dimension(300, 150));
        mainPanel.setPreferredSize(new Dimension(300, 150));
        mainPanel.setToolTipText("");
        mainPanel.setLayout(borderLayout2);

        wrapperPanel.setMinimumSize(new Dimension(300, 103));
        flowPanel.setLayout(flowLayout1);

        closeButton.setToolTipText("Closes Snoop Scope");
        closeButton.setMnemonic('C');
        closeButton.setText("Close");
        closeButton.addActionListener(this);

        pauseButton.setToolTipText("Pauses or Un-Pauses Snoop Scope");
        pauseButton.setMnemonic('O');
        pauseButton.setText("On / OFF");
        pauseButton.addActionListener(this);

        outputPanel.setLayout(gridLayout1);
        wrapperPanel.add(outputPanel, BorderLayout.CENTER);
        outputPanel.add(output, null);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(pauseButton, null);
        buttonPanel.add(closeButton, null);
        mainPanel.add(wrapperPanel, BorderLayout.CENTER);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        setResizable(true);
        // A fixed-width font keeps traced byte columns lined up.
        output.setFont(new Font("Courier", Font.PLAIN, 12));
        output.setText("");
    }


    /**
     * Process Window events (Close).
     * @param we WindowEvent object which contains information about the event.
     */
    @Override
    protected void processWindowEvent(WindowEvent we)
    {
		// Closing disposes the dialog, and AWT then delivers WINDOW_CLOSED, which is handled
		// below.
		if (we.getID() == WindowEvent.WINDOW_CLOSING)
        {
    		cancel();
    	}

		if (we.getID() == WindowEvent.WINDOW_CLOSED)
        {
			// Disposing the hidden owner frame releases its resources before any exit.
			frame.dispose();
		    if (exitOnClose) 
            {
		        Runtime.getRuntime().exit(0);
	        }
		}

		// Called last so the event still reaches the normal dialog handling and any listeners.
		super.processWindowEvent(we);
	}

    /**
     * Closes the Snoop Scope.
     * @return none
     */
    void cancel()
    { 
        dispose();
    }

    /**
     * Convenience method to test scope running status.
     * @return true if running, false if not.
     */
    synchronized boolean isRunning()
    {
        return running;
    }


    /**
     * Convenience method to set running mode.
     * @param run set running mode.
     * @return none
     */
    synchronized void setRunning(boolean run)
    {
        this.running = run;
    }

    /**
     * EventHandler for button click events.
     * @param e the associated action event that was clicked.
     */
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // The close button takes the same dispose path as closing the window, so exitOnClose
        // applies to it too.
        if (e.getSource() == closeButton) 
        {
        	cancel();
        }

        if (e.getSource() == pauseButton) 
        {
            // The marker is printed before the flag is cleared, because println drops text once
            // the scope is not running.
            if (isRunning())
            {
    			println("");
    			println("*** Snoop Scope Paused Here ***");
    			setRunning(false);
    	    }
            else
            {
    			setRunning(true);
    	    }
        }
    }
}
