package fenrevel;

import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

//////////////////////////////////////////////////////////////////////////////

/**
A dialog that shows the status of an operation.  Consists of a status label, a progress bar, 
and a cancel button. It can be updated with a status string, with a percentage for the bar,
or with both.
*/
public class ProgressDialog extends PopupDialog
{
	private Label  statusLabel;				// status line
	private Thread processingThread;		// if not null, will destroy on cancel
	private Graphics paintGraphics;
	private double progress;				// value shown in the bar
	private Rectangle progressBounds;		// bounds of the progress bar
	private SupportAppletElement owner;		// who to notify when closing

	// Progress dialog contains 
	// a progress meter
	// a Label for the string and a cancel button

	/** Constructor
	* @param bounds the bounds of the dialog to be created.
	* @param initialString the initial setting for the status line
	* @param owner who to notify when closing (gets re-enabled)
	*/
   	public ProgressDialog(Frame parent, String title, boolean modal, Rectangle bounds, 
			String initialString, SupportAppletElement owner)
    {
		super(parent, title, modal);
		setLayout(null);

		processingThread = null;
		progress = 0.0;
		this.owner = owner;

		int w = (int)(bounds.width*0.75);
		progressBounds = new Rectangle(bounds.width/2-w/2, 40, w, 30);
		int height = layoutControls(bounds.width, bounds.height, initialString);
		reshape(bounds.x, bounds.y, bounds.width, height);
		
		addWindowListener(this);

   	}

	/** Close down the dialog and re-enable its owner */
	public void close()
	{
		dispose();
		owner.setEnable(true);
	}

   	public synchronized void cancel()
    	{
		close();
		stopThread();
    	}

	
	public void closeAndKillThread()
	{
		close();
		stopThread();
	}

	/** If a processing thread was passed to be monitored, kill it. */
	private void stopThread()
	{
		if (processingThread != null) {
			if (processingThread.isAlive()) {
				processingThread.stop();
			}
		}
	}

	/** Note a thread that is responsible for the task that the progressive dialog is reporting */
	public void noteProcessingThread(Thread t)
	{
		processingThread = t;
	}
 
	/** Update the status and message line */
	public synchronized void updateStatus(String str)
	{
		statusLabel.setText(str);
	}
	/** Update the progress bar with a new completion value */
	public synchronized void updateStatus(double index)
	{
		progress = Math.min(Math.max(index, 0), 100);

		requestRepaint();
	}

	/** Update the progress bar and the status line */
	public synchronized void updateStatus(String s, double d)
	{
		updateStatus(s);
		progress = Math.min(Math.max(d, 0), 100);
		requestRepaint();
	}

	/** Extend paint. */
	public void paint(Graphics g)
    	{
  		super.paint(g);
  		drawProgress(g);
    	}
  
	private void requestRepaint()
	{
		repaint(0);
	}

	/** Draw the progress bar */
	private void drawProgress(Graphics g)
    	{
		if (g==null) return;

		g.setColor(new Color(0,0,125));
		g.drawRect(progressBounds.x, progressBounds.y, 
				progressBounds.width, progressBounds.height);

		if (progress > 0) {
			g.fillRect(progressBounds.x, progressBounds.y, 
				(int)(progressBounds.width*progress), progressBounds.height);
		}
    	}

	/** Layout the controls except for the progress bar. */
	private int layoutControls(int w, int h, String initialStatus)
	{
		int controlHeight = 28;
		int labelHeight = 22;
		int spacer = 7;
		int cancelWidth = 50;

		// status
		int pos = progressBounds.y+(progressBounds.height+spacer);
		statusLabel = new Label(initialStatus);
		add(statusLabel);
		statusLabel.setBounds(spacer, pos, w, labelHeight);

		// cancel
		pos += labelHeight+spacer;
		Button cancel = new Button("Cancel");
		add(cancel);
		cancel.setBounds(w/2-cancelWidth/2, pos, cancelWidth, controlHeight);
		cancel.addActionListener(this);

		return pos+controlHeight+spacer;
	}
  

	public void actionPerformed(ActionEvent e)
    	{
		cancel();
    	}
  	  
  	public void windowClosing(WindowEvent e)
    	{
		cancel();
    	}

}
