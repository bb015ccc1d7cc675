package jalnovel;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Applet dialog provides chooser allowing the user to configure export settings.
 * 
 * Dialog settings include:
 * - marker: denotes whether tagline or watermark should be applied to image
 * - format: export format, currently supports PNG, SVG, and PDF
 * - width: to override applet width
 * - height: to override applet height
 * 
 * Width and height are only editable for the SVG and PDF formats.
 */
@SuppressWarnings("serial")
public class ExportDialog extends Dialog implements ActionListener, ItemListener, WindowListener {

    // applet that opened this dialog
    private Applet hostApplet = null;

    // applet to be exported
    private Applet targetApplet = null;

    // export options
    private Choice markerChoice;
    private Choice formatChoice;
    private Button okButton;
    private Button cancelButton;

    private Image taglineImage;
    private Image watermarkImage;

    // export image dimensions
    private TextField widthField;
    private TextField heightField;
    private Button resetWidthButton;
    private Button resetHeightButton;
    private Label widthLabel;
    private Label heightLabel;

    // captured screenshot to use for image export
    private BufferedImage screenshot;


    /**
     * Initialize dialog and lay out controls.
     * 
     * @param hostApplet applet that opened this dialog
     * @param parent host frame
     * @param title dialog title
     * @param modal is modal dialog
     * @param taglineImage tagline image used for export
     * @param watermarkImage watermark image used for export
     */
    public ExportDialog(Applet hostApplet, Frame parent, String title, boolean modal, Image taglineImage, Image watermarkImage) {
    	
        super(parent, title, modal);
        
        this.hostApplet = hostApplet;
        this.taglineImage = taglineImage;
        this.watermarkImage = watermarkImage;

        Enumeration applets = hostApplet.getAppletContext().getApplets();
        while (applets.hasMoreElements()) {
            Applet applet = (Applet) applets.nextElement();
            if ("ScreenshotFixed".equals(applet.getParameter("name"))) {
                this.targetApplet = applet;
                break;
            }
        }
        try {
        	
            // capture applet screenshot at dialog open
            this.screenshot = captureScreenshot();

            // use system look and feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) { 
        	e.printStackTrace(); 
        }

        setLayout(null);
        Rectangle bounds = new Rectangle(20, 20, 320, 500);
        int height = layoutControls(bounds.width, bounds.height);
        reshape(bounds.x, bounds.y, bounds.width, height + 20); // add bottom room
        addWindowListener(this);
    }


    /**
     * Lay out dialog controls.
     * 
     * @param width
     * @param height
     * 
     * @return total height used by controls
     */
    private int layoutControls(int width, int height) {
    	
        // add marker control
        Label markerLabel = new Label("Marker:");
        
        // add format control
        Label formatLabel = new Label("Export Format:");

        // marker
        this.markerChoice = new Choice();
        this.markerChoice.add("Tagline");
        this.markerChoice.add("Watermark");
        
        // format
        this.formatChoice = new Choice();
        this.formatChoice.add("PNG");
        this.formatChoice.add("SVG");
        this.formatChoice.add("PDF");
        
        // ok button
        this.okButton = new Button("OK"); 
        // cancel button
        this.cancelButton = new Button("Cancel");
        
        // width
        this.widthLabel = new Label("Width:");
        this.heightLabel = new Label("Height:");
        this.widthField = new TextField("", 50);
        this.widthField.setForeground(Color.gray);
        this.widthField.setEditable(false);
        this.resetWidthButton = new Button("Reset width");
        this.heightField = new TextField("", 50);
        this.heightField.setForeground(Color.gray);
        this.heightField.setEditable(false);
        this.resetHeightButton = new Button("Reset height");

        // image dimensions will default to applet dimensions
        if (this.targetApplet != null) {
            this.widthField.setText("" + this.targetApplet.getWidth());
            this.heightField.setText("" + this.targetApplet.getHeight());
        }

        // select layout positions
        int xPadding = 7;
        int yPosition = 40;
        int yPadding = 7;
        int rowWidth = 100;
        int rowHeight = 32;

        // set export format
        this.add(formatLabel);
        formatLabel.setBounds(xPadding + 5, yPosition, rowWidth - 5, rowHeight);
        this.add(formatChoice);
        this.formatChoice.setBounds(xPadding + rowWidth, yPosition + 5, 195, rowHeight);

        // set marker
        yPosition += rowHeight + yPadding;
        this.add(markerLabel);
        markerLabel.setBounds(xPadding + 5, yPosition, rowWidth - 5, rowHeight);
        this.add(markerChoice);
        this.markerChoice.setBounds(xPadding + rowWidth, yPosition + 5, 195, rowHeight);

        // set image width
        yPosition += rowHeight + yPadding;
        this.add(widthLabel);
        widthLabel.setBounds(xPadding + 5, yPosition, rowWidth - 5, rowHeight);
        this.add(widthField);
        this.widthField.setBounds(xPadding + rowWidth, yPosition + 5, 50, rowHeight - 10);
        this.add(resetWidthButton);
        this.resetWidthButton.setBounds(xPadding + rowWidth + 70, yPosition + 5, 90, rowHeight - 10);

        // set image height
        yPosition += rowHeight + yPadding;
        this.add(heightLabel);
        heightLabel.setBounds(xPadding + 5, yPosition, rowWidth - 5, rowHeight);
        this.add(heightField);
        this.heightField.setBounds(xPadding + rowWidth, yPosition + 5, 50, rowHeight - 10);
        this.add(resetHeightButton);
        this.resetHeightButton.setBounds(xPadding + rowWidth + 70, yPosition + 5, 90, rowHeight - 10);

        // add buttons
        yPosition += rowHeight + yPadding;
        this.add(this.okButton);
        this.add(this.cancelButton);

        this.formatChoice.addItemListener(this);
        this.resetWidthButton.addActionListener(this);
        this.resetHeightButton.addActionListener(this);

        // ok, cancel buttons
        int halfWidth = width / 2;
        int xCenter = (halfWidth - rowWidth) / 2;

        this.okButton.setBounds(xCenter, yPosition, rowWidth, rowHeight);
        this.cancelButton.setBounds(xCenter + halfWidth, yPosition, rowWidth, rowHeight);

        // add button listeners
        this.okButton.addActionListener(this);
        this.cancelButton.addActionListener(this);

        return yPosition + rowHeight + yPadding;
    }


    /**
     * Show or hide controls based on selected export format.
     * 
     * @param e item change event
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

        if (e.getSource() == formatChoice) {

            // remove watermark option for PDF export
            if ("PDF".equals(formatChoice.getSelectedItem())) {
	            markerChoice.remove("Watermark");
            }
            else {
                // add watermark back in
            	if (markerChoice.getItemCount() < 2) 
            		markerChoice.addItem("Watermark");
            }

            if ("PNG".equals(formatChoice.getSelectedItem())) {
                // disable image dimensions
            	if (targetApplet != null) 
            		widthField.setText(String.valueOf(targetApplet.getWidth()));
                widthField.setForeground(Color.gray);
                widthField.setEditable(false);
                if (targetApplet != null) 
        			heightField.setText(String.valueOf(targetApplet.getHeight()));
                heightField.setForeground(Color.gray);
                heightField.setEditable(false);
                okButton.setEnabled(true);
            }
            else if ("SVG".equals(formatChoice.getSelectedItem()) || 
            		 "PDF".equals(formatChoice.getSelectedItem())) {
                // enable image dimensions
            	if (targetApplet != null) 
            		widthField.setText(String.valueOf(targetApplet.getWidth()));
                widthField.setForeground(Color.black);
                widthField.setEditable(true);
                widthField.setVisible(true);
                widthLabel.setVisible(true);
            	if (targetApplet != null) 
            		heightField.setText(String.valueOf(targetApplet.getHeight()));
                heightField.setForeground(Color.black);
                heightField.setEditable(true);
                heightField.setVisible(true);
                heightLabel.setVisible(true);
                okButton.setEnabled(true);
            }
        }
    }


    /**
     * Disable ok button if export dimensions are incorrectly entered.
     * 
     * The export width and height must both be integers greater than or equal
     * to the applet dimensions, and at most 5000 by 3000.
     * 
     * @param e keyboard event
     * @param key keyboard character pressed
     * 
     * @return boolean true consume event
     */
    @Override
    public boolean keyUp(Event e, int key) {
    	
        if (e.target == widthField || e.target == heightField) {

            int width = 0;
            int height = 0;

            try {
                String widthText = widthField.getText().trim();
                String heightText = heightField.getText().trim();

                width = Integer.valueOf(widthText);
                height = Integer.valueOf(heightText);
                
            	okButton.setEnabled(true);
            }
            catch (Exception exc) { 
            	okButton.setEnabled(false);
            }

            if (width < targetApplet.getWidth() || height < targetApplet.getHeight() ||
            	width > 5000 || height > 3000) 
            	okButton.setEnabled(false);
            else
            	okButton.setEnabled(true);
        }

        return true;
    }


    /**
     * Handle button actions.
     * 
     * @param e the action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        if (this.targetApplet == null) {
            return;
        }

        String button = e.getActionCommand();
        String marker = markerChoice.getSelectedItem();
        String format = formatChoice.getSelectedItem();

        if (button.equals("OK")) {

            // export with selected options
            this.dispose();
            this.exportImage(marker, format, widthField.getText(), heightField.getText());
            this.hostApplet.setEnabled(true);
        }
        else if (button.equals("Cancel")) {

            this.dispose();
            this.hostApplet.setEnabled(true);
        }
        else if (button.equals("Reset width")) {

            if (this.targetApplet != null) {
                this.widthField.setText(String.valueOf(this.targetApplet.getWidth()));

                try {
                    int height = Integer.valueOf(this.heightField.getText().trim());
                    if (height >= this.targetApplet.getHeight()) {
                        this.okButton.setEnabled(true);
                    }
                }
                catch (Exception exc) { 
                	okButton.setEnabled(false);
                }
            }
        }
        else if (button.equals("Reset height")) {

            if (this.targetApplet != null) {
                this.heightField.setText(String.valueOf(this.targetApplet.getHeight()));
            }

            try {
                int width = Integer.valueOf(this.widthField.getText().trim());
                if (width >= this.targetApplet.getWidth()) {
                    this.okButton.setEnabled(true);
                }
            }
            catch (Exception exc) { 
            	okButton.setEnabled(false);
            }
        }
    }


    /**
     * Export image to file based on selected export options.
     * 
     * @param marker tagline or watermark
     * @param format image format
     * @param width export width
     * @param height export height
     */
    public void exportImage(String marker, String format, String width, String height) {

        if (this.targetApplet == null) {
            return;
        }

        // get user dir
        String userDir = System.getProperty("user.dir");

        // create chooser
    	JFileChooser fileChooser = new JFileChooser(userDir);
        if ("PNG".equals(format)) fileChooser.setFileFilter(new FileNameExtensionFilter("PNG image (*.png)", "png"));
        if ("SVG".equals(format)) fileChooser.setFileFilter(new FileNameExtensionFilter("SVG image (*.svg)", "svg"));
        if ("PDF".equals(format)) fileChooser.setFileFilter(new FileNameExtensionFilter("PDF document (*.pdf)", "pdf"));

        // choose file to write
        File file = null;
        int returnVal = fileChooser.showSaveDialog(null);
        
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fileChooser.getSelectedFile();
            if ("PNG".equals(format) && !file.toString().endsWith(".png")) file = new File(file.getPath() + ".png");
            if ("SVG".equals(format) && !file.toString().endsWith(".svg")) file = new File(file.getPath() + ".svg");
            if ("PDF".equals(format) && !file.toString().endsWith(".pdf")) file = new File(file.getPath() + ".pdf");
        }
        if (file == null) return;

        // launch dialog
        ProgressDialog dialog = new ProgressDialog(new Frame(), "Export Image", true, 
        		new Rectangle(200,  200, 300, 200), "Exporting image", okButton);

        // start image generation and export
        ImageSaveTask worker = new ImageSaveTask(marker, format, width, height,
        										dialog,	this.targetApplet, 
        										file, this.taglineImage, 
        										this.watermarkImage, 
        										this.screenshot);

        Thread thread = new Thread(worker);
        dialog.setWorker(thread);
        thread.start();

        // display dialog
        dialog.setVisible(true);
    }


    /**
     * Unhandled window events.
     */
    @Override
    public void windowOpened(WindowEvent e) { }
    @Override
    public void windowClosing(WindowEvent e) { this.dispose(); this.hostApplet.setEnabled(true); }
    @Override
    public void windowClosed(WindowEvent e) { }
    @Override
    public void windowIconified(WindowEvent e) { }
    @Override
    public void windowDeiconified(WindowEvent e) { }
    @Override
    public void windowActivated(WindowEvent e) { }
    @Override
    public void windowDeactivated(WindowEvent e) { }


    /**
     * Capture screenshot of applet to use for image conversion.
     * 
     * @return BufferedImage of applet screenshot
     */
    private BufferedImage captureScreenshot() throws Exception {

        if (this.targetApplet == null) {
            return null;
        }

        BufferedImage image = null;
        Robot robot = new Robot();

        int xPosition = (int) targetApplet.getLocationOnScreen().getX();
        int yPosition = (int) targetApplet.getLocationOnScreen().getY();
        int width = this.targetApplet.getWidth();
        int height = this.targetApplet.getHeight();

        image = robot.createScreenCapture(new Rectangle(xPosition, yPosition - 2, width, height));

        return image;
    }
}
