/*
 * Shows traced connection traffic in a resizable text dialog owned by a hidden frame. Callers add
 * text through print and println; both drop text while the scope is paused, and println also trims
 * the display. The pause button flips a shared running flag, while the close button or the window
 * close box disposes the dialog, which then disposes the owner frame and may end the JVM.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.snoop;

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
 * The Snoop Scope displays the monitored messages passed between the client
 * application and the server.
 */

class SnoopScope
	extends JDialog
	implements ActionListener
{
	/**
	 *  Source control revision marker
	 **/
	private static String footprint = "$Revision$";
	
	private JFrame frame;
	private TextArea output = new TextArea();
	private JButton closeButton = new JButton();
	private JButton pauseButton = new JButton();
	/**
	 * Read and written through the synchronized accessors; while false, print and println discard
	 * their text.
	 */
	private volatile boolean running = true;
	/**
	 * When true, closing the dialog calls Runtime.exit(0) once the owner frame is disposed.
	 */
	private boolean exitOnClose = false;
	
	
	/**
	 * Creates a SnoopScope JDialog
	 */
	static SnoopScope create(boolean exitOnClose)
	{
		JFrame frame = new JFrame();
		// The icon is loaded from SnoopScope.gif in the same package as this class; the frame
		// itself is only an owner and is never shown.
		frame.setIconImage(new ImageIcon(SnoopScope.class.getResource( "SnoopScope.gif" )).getImage());
		return new SnoopScope(frame, exitOnClose);
	}

	
	
	/**
	 * Constructs a SnoopScope JDialog.
	 */
	SnoopScope(JFrame frame, boolean exitOnClose)
	{
		super(frame);

		this.exitOnClose = exitOnClose;
		this.frame = frame;

		try
		{
			init();
			setBounds(0,0,400,300);
			// The dialog becomes visible as soon as it is constructed, so callers get an open
			// window from create.
			show();
		}
		catch (Exception e) { }
	}


	
	/**
	 * Prints text to the dialog with no carriage return.
	 */
	void print(String text)
	{
		if (isRunning() == false)
			return;

		// Unlike println, this does not trim the display, so text added only through print can
		// grow past the limit.
		output.append(text);
	}




	/**
	 * Prints formatted text information to this dialog.
	 */
	void println(String text)
	{
		if (isRunning() == false)
			return;

		output.append(text);
		output.append("\r\n");
		
		String snoopMessage = output.getText();
		int maxDisplayLength = 1000000;
		 
		
		// Keeps only the newest text, for example 1,000,050 characters gives startIndex 50 and
		// leaves the last 1,000,000.
		if(snoopMessage.length() > maxDisplayLength)
		{
			int startIndex = snoopMessage.length() - maxDisplayLength;
			snoopMessage = snoopMessage.substring(startIndex, snoopMessage.length());
			output.setText(snoopMessage);
		}
		
		
		
	}



	private void init() throws Exception
	{
		// Sets the mask to accept window events for this component.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		this.setTitle("Snoop Scope");

		JPanel mainPanel = new JPanel();
		JPanel contentPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		JPanel textPanel = new JPanel();
		JPanel gridPanel = new JPanel();
		JLabel topLabel = new JLabel();
		BorderLayout mainLayout = new BorderLayout();
		BorderLayout contentLayout = new BorderLayout();
		FlowLayout buttonLayout = new FlowLayout();
		GridLayout textLayout = new GridLayout();

		contentPanel.setLayout(mainLayout);
		mainPanel.setMaximumSize(new Dimension(325, 175));
		mainPanel.setMinimumSize(new Dimension(300, 150));
		mainPanel.setPreferredSize(new Dimension(300, 150));
		mainPanel.setToolTipText("");
		mainPanel.setLayout(contentLayout);
		contentPanel.setMinimumSize(new Dimension(300, 103));
		buttonPanel.setLayout(buttonLayout);
		closeButton.setToolTipText("Closes Snoop Scope");
		closeButton.setMnemonic('C');
		closeButton.setText("Close");
		closeButton.addActionListener(this);
		pauseButton.setToolTipText("Pauses or Un-Pauses Snoop Scope");
		pauseButton.setMnemonic('O');
		pauseButton.setText("On / OFF");
		pauseButton.addActionListener(this);
		textPanel.setLayout(textLayout);

		contentPanel.add(textPanel, BorderLayout.CENTER);
		textPanel.add(output, null);

		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(pauseButton, null);
		buttonPanel.add(closeButton, null);
		mainPanel.add(contentPanel, BorderLayout.CENTER);

		this.getContentPane().add(mainPanel, BorderLayout.CENTER);
		this.setResizable(true);
		output.setFont(new Font("Courier", 0, 12));
		output.setText("");
	}


	protected void processWindowEvent(WindowEvent atEvent)
	{
		if (atEvent.getID() == WindowEvent.WINDOW_CLOSING)
		{
			// Disposing here makes the window produce WINDOW_CLOSED, which is handled just below.
			cancel();
		}

		if (atEvent.getID() == WindowEvent.WINDOW_CLOSED)
		{
			// The hidden owner frame is released only after the dialog has closed.
			frame.dispose();
			if (exitOnClose == true)
				Runtime.getRuntime().exit(0);
		}
		super.processWindowEvent(atEvent);
	}




   void cancel()
	{
		dispose();
	}
   
   
   
   synchronized boolean isRunning()
   {
	   return running;
   }

   
   
   synchronized void setRunning(boolean running)
   {
	   this.running = running;
   }


	public void actionPerformed(ActionEvent atEvent)
	{
		if (atEvent.getSource() == closeButton)
		{
			cancel();
		}

		if (atEvent.getSource() == pauseButton)
		{
		   if (isRunning() == true)
		   {
			   // The marker lines must be written before the flag is cleared, since println
			   // ignores text while paused.
			   println("");
			   println("*** Snoop Scope Paused Here ***");
			   setRunning(false);
		   }
		   else
		   {
			   // Resuming writes no marker; text sent while paused has already been discarded.
			   setRunning(true);
		   }
		}
	}
	
	
}
