package jalnovel;

import fenrevel.PopupDialog;

import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

/**
 * Progress dialog for work initiated by the main dialog.
 */
@SuppressWarnings("serial")
public class ProgressDialog extends PopupDialog {

    private Label statusLabel;
    private Button cancelButton;

    private Thread worker;
    private Graphics gc;

    private double progress;     // clamped to 0..100
    private Rectangle progressBar;


    /**
     * Initialize progress dialog.
     * 
     * @param parent parent frame
     * @param title dialog title
     * @param modal is modal dialog
     * @param bounds top left, width, and height of dialog
     * @param status initial status message
     * @param cancelButton button re-enabled when the dialog closes
     */
    public ProgressDialog(Frame parent, String title, boolean modal, Rectangle bounds, String status, Button cancelButton) {
    	
        super(parent, title, modal);
        setLayout(null);
        this.worker = null;
        this.progress = 0;
        this.cancelButton = cancelButton;
    	int wd = (int) (bounds.width * 0.75);
        this.progressBar = new Rectangle(bounds.width / 2 - wd / 2, 40, wd, 30);               
        int height = layoutControls(bounds.width, bounds.height, status);
        this.reshape(bounds.x, bounds.y, bounds.width, height);
        addWindowListener(this);
    }


    /**
     * Close the dialog and re-enable the button passed in.
     */
    public void closeDialog() {
        this.dispose();
        cancelButton.setEnabled(true);
    }


    /**
     * Cancel button launches synchronized cancel method that 
     * will halt the currently running worker thread.
     */
    public synchronized void cancel() {
        closeDialog();
        stopWorker();
    }

    
    /**
     * Dismiss dialog (i.e., when processing has completed).
     */
    public void dismiss() {
        closeDialog();
        stopWorker();
    }


    /**
     * Stop worker if it hasn't finished.
     */
    private void stopWorker() {
        if (this.worker != null && worker.isAlive()) {
            worker.stop();
        }
    }


    /**
     * Hold worker, denoting when processing is complete.
     * 
     * @param thread
     */
    public void setWorker(Thread thread) { 
    	this.worker = thread; 
    }


    /**
     * Update the status message for reaching specific progress points.
     * 
     * @param status status message
     */
    public synchronized void setStatus(String status) { 
    	this.statusLabel.setText(status); 
    }


    /**
     * Set progress, clamped to 0 to 100.
     * 
     * @param percent number
     */
    public synchronized void setProgress(double percent) {
    	this.progress = Math.min(Math.max(percent, 0.0), 100.0);
    	refresh();
    }

    
    /**
     * Set status message and progress, clamped to 0 to 100.
     * 
     * @param status status message
     * @param percent progress value
     */
    public synchronized void updateProgress(String status, double percent) {
    	setStatus(status);
    	this.progress = Math.min(Math.max(percent, 0.0), 100.0);
    	refresh();
    }


    /**
     * Refresh progress bar updates when paint is called.
     * 
     * Progress saved in field since paint may be called multiple times.
     * 
     * @param gc graphics context
     */
    @Override
    public void paint(Graphics gc) {
    	super.paint(gc);
        drawProgress(gc);
    }


    /**
     * Repaint progress bar.
     */
    private void refresh() {
    	repaint(0);
    }
    

    /**
     * Draw current progress.
     * 
     * The filled width of the progress bar is its width multiplied
     * by the stored progress value.
     * 
     * @param gc
     */
    private void drawProgress(Graphics gc) {

        if (gc == null) {
        	return;
        }

        // draw progress bar outline
        gc.setColor(new Color(0, 0, 125));
        gc.drawRect(progressBar.x, progressBar.y, progressBar.width, progressBar.height);
        if (this.progress > 0) {
        	gc.fillRect(progressBar.x, progressBar.y, (int) (progressBar.width * progress), progressBar.height);
        }
    }


    /**
     * Lay out dialog controls.
     * 
     * @param width
     * @param height
     * 
     * @return total height used by controls
     */
    private int layoutControls(int width, int height, String status) {

        int xPadding = 7;
        int yPosition = progressBar.y + (progressBar.height + xPadding);
        int rowHeight = 22;

        this.statusLabel = new Label(status);
        add(statusLabel);
        statusLabel.setBounds(xPadding, yPosition, width, rowHeight);

        int buttonHeight = 28;
        yPosition += rowHeight + xPadding;
        int buttonWidth = 50;
        Button button = new Button("Cancel");
        add(button);
        button.setBounds(width / 2 - buttonWidth / 2, yPosition, buttonWidth, buttonHeight);
        button.addActionListener(this);

        return yPosition + buttonHeight + xPadding;
    }


    /**
     * Handle dialog cancel button.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        cancel();
    }


    /**
     * Handle window close action.
     * 
     * @param e window event
     */
    @Override
    public void windowClosing(WindowEvent e) {
        cancel();
    }
}
