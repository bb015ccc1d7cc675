/*
 * Builds and runs an AWT export dialog in which the user picks an export and a format, and can
 * optionally give a mail address and a second text value. The constructor stores its collaborators
 * and places every control at absolute coordinates, then sizes the dialog to the height that
 * layout returns. OK validates the inputs, closes the dialog and starts an ExportTask on a new
 * thread alongside a ProgressDialog. Cancel and window-close instead turn exporting back on
 * through the shared SAE_ExportData.
 */
package fenrevel;

import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

class ExportDialog extends PopupDialog {
	private SupportApplet applet;
	private Choice exportChoice, formatChoice;
	private Checkbox mailCheckbox;
	private Checkbox secondCheckbox;
	private TextField mailField;
	private TextField secondField;

	/**
	 * Supplies the titles for the export Choice; exportIds maps each of those titles to an Integer
	 * id that runExport looks up.
	 */
	FastVector exportNames;
	FastHashtable exportIds;
	/**
	 * Titles for the format Choice; formatIds maps each of them to a String id.
	 */
	private FastVector formatNames;
	private FastHashtable formatIds;
	private boolean hasMailOption, hasSecondOption;
	private String secondLabel;
	private String exportName;
	private String helpUrl;
	private HCDataInterface dataInterface;
	private int[] fieldIndexes;
	private Hashtable fieldLabels;
	private Hashtable fieldOptions;
	/**
	 * Shared with the ProgressDialog and toggled by setExportEnabled, so closing without exporting
	 * can turn exporting back on.
	 */
	private SAE_ExportData exportData;
	private String serverUrl;
	private String serverPath;

	public ExportDialog(SupportApplet applet, Frame parent, String title, Rectangle bounds,
				 boolean modal, FastVector exportNames, FastHashtable exportIds,
				 FastVector formatNames, FastHashtable formatIds, boolean hasMailOption,
				 boolean hasSecondOption, String secondLabel, String exportName, HCDataInterface dataInterface,
				 String helpUrl, int[] fieldIndexes, Hashtable fieldLabels, Hashtable fieldOptions,
				 SAE_ExportData exportData, String serverUrl, String serverPath) {
		super(parent, title, modal);

		this.applet = applet;
		this.exportNames = exportNames;
		this.exportIds = exportIds;
		this.formatNames = formatNames;
		this.formatIds = formatIds;
		this.hasMailOption = hasMailOption;
		this.hasSecondOption = hasSecondOption;
		this.secondLabel = secondLabel;
		this.exportName = exportName;
		this.dataInterface = dataInterface;
		this.helpUrl = helpUrl;
		this.fieldIndexes = fieldIndexes;
		this.fieldLabels = fieldLabels;
		this.fieldOptions = fieldOptions;
		this.exportData = exportData;
		this.serverUrl = serverUrl;
		this.serverPath = serverPath;
		
		// With no layout manager every control keeps the bounds set in layoutControls, and the
		// dialog height comes from the rows actually added rather than from bounds.height.
		setLayout(null);
		int dialogHeight = layoutControls(bounds.width, bounds.height);
		reshape(bounds.x, bounds.y, bounds.width, dialogHeight);
		addWindowListener(this);
	}

	public void setExportEnabled(boolean enableFlag) {
		exportData.setEnable(enableFlag);
	}

	public void showHelp() {
		// A help URL beginning with '-' means no help page, so the Help button then does nothing.
		if (helpUrl.charAt(0) != '-') {
			AppletContext context = applet.getAppletContext();
			URL url = null;
			try {
				// Relative help paths resolve against the applet page; a malformed URL is only
				// logged, and no window opens.
				url = new URL(applet.getDocumentBase(), helpUrl);
			} catch (MalformedURLException e) {
				System.err.println("Export data help url is malformed: " + helpUrl);
			}
			if (url != null)
				context.showDocument(url, "HC_EXPORT_HELP");
		}
	}

	/**
	 * Keeps a checkbox in step with its text field: typing any non-blank text ticks it, and
	 * clearing the field unticks it. Only mailField and secondField are expected as the source.
	 */
	public void updateCheckbox(Object source) {
		TextField tf = (TextField) source;
		String emailAddress = tf.getText().trim();
		Checkbox cb = null;
		if (tf == mailField)
			cb = mailCheckbox;
		else if (tf == secondField)
			cb = secondCheckbox;
		cb.setState((emailAddress.length() == 0 ? false : true));
	}

	/**
	 * A ticked option with blank text fails; the mail row is checked first, and focus moves to the
	 * offending field so the user can fill it in.
	 */
	public boolean validateInputs() {
		if (hasMailOption && mailCheckbox.getState() &&
			mailField.getText().trim().length() == 0) {
			mailField.requestFocus();
			return false;
		}
		if (hasSecondOption && secondCheckbox.getState() &&
			secondField.getText().trim().length() == 0) {
			secondField.requestFocus();
			return false;
		}
		return true;
	}

	public void runExport() {
		String exportTitle = exportChoice.getSelectedItem();
		// Both lookups rely on the Choice items being the same strings as the map keys, since each
		// Choice was filled from the matching name list.
		String sId = ((Integer) exportIds.get(exportTitle)).toString();

		String formatTitle = formatChoice.getSelectedItem();
		String eId = (String) formatIds.get(formatTitle);

		String mailTo = null, mailSubject = null;

		// An unticked option or an all-blank field is passed on as null rather than as an empty
		// string.
		if (hasMailOption && mailCheckbox.getState()) {
			mailTo = mailField.getText().trim();
			if (mailTo.length() == 0)
				mailTo = null;
		}
		if (hasSecondOption && secondCheckbox.getState()) {
			// The second option's text is passed to ExportTask in its subject position.
			mailSubject = secondField.getText().trim();
			if (mailSubject.length() == 0)
				mailSubject = null;
		}

		ProgressDialog pd = new ProgressDialog(new Frame(), "Exporting Data", true,
			new Rectangle(200, 200, 300, 200), "Sending data to the server", exportData);
			
		ExportTask task = new ExportTask(
			sId, eId, mailTo, mailSubject, fieldIndexes, dataInterface, exportName, pd,
			fieldLabels, fieldOptions, applet, serverUrl, serverPath);
		// The thread is registered with the progress dialog and started before show, so the export
		// runs while the progress dialog is displayed.
		Thread t = new Thread(task);
		pd.noteProcessingThread(t);
		t.start();
		pd.show();
	}

	private int layoutControls(int dialogWidth, int height) {
		// Each row is 32 high with a 7 gap, so rows start at y = 40, 79, 118 and so on.
		int x = 7, y = 40, controlH = 32, labelW = 100, comboW = 195, yInset = 7;

		Label saveLabel = new Label("Export:");
		add(saveLabel);
		saveLabel.setBounds(x, y, labelW, controlH);
		int ei = 0;

		exportChoice = new Choice();
		for (ei = 0; ei < exportNames.size(); ei++)
			exportChoice.add((String) exportNames.elementAt(ei));
		// After the loop ei equals the number of items, so an empty list leaves the Choice
		// disabled.
		exportChoice.setEnabled(ei == 0 ? false : true);
		add(exportChoice);
		exportChoice.setBounds(x + labelW, y, comboW, controlH);

		y += (controlH + yInset);
		labelW = 100;
		saveLabel = new Label("Export Format:");
		add(saveLabel);
		saveLabel.setBounds(x, y, labelW, controlH);

		formatChoice = new Choice();
		for (ei = 0; ei < formatNames.size(); ei++)
			formatChoice.add((String) formatNames.elementAt(ei));
		formatChoice.setEnabled(ei == 0 ? false : true);
		add(formatChoice);
		formatChoice.setBounds(x + labelW, y, comboW, controlH);

		y += (controlH + yInset);

		if (hasMailOption) {
			mailCheckbox = new Checkbox("Mail To:");
			add(mailCheckbox);
			mailCheckbox.setBounds(x, y, 100, controlH);

			mailField = new TextField("", 20);
			add(mailField);
			mailField.setBounds(x + labelW, y, comboW, controlH);
			y += (controlH + yInset);
			mailField.addTextListener(this);
		}

		if (hasSecondOption) {
			secondCheckbox = new Checkbox(secondLabel);
			add(secondCheckbox);
			secondCheckbox.setBounds(x, y, 100, controlH);

			secondField = new TextField("", 20);
			add(secondField);
			secondField.setBounds(x + labelW, y, comboW, controlH);
			// The larger gap, once set here, also applies below the button row.
			yInset = 15;
			y += (controlH + yInset);
			secondField.addTextListener(this);
		}

		controlH = 28;
		int controlW = 50;

		Button okButton = new Button("OK");
		add(okButton);
		Button cancelButton = new Button("Cancel");
		add(cancelButton);
		Button helpButton = new Button("Help");
		add(helpButton);

		// The width is split into thirds, and each 50-wide button is centred in its third; for a
		// width of 300, spacing is 100 and x is 25, putting the buttons at 25, 125 and 225.
		int ctrlSpacing = (int) (dialogWidth / 3.0), ctrlW = (int) (controlW / 2.0);
		x = ctrlSpacing / 2 - ctrlW;
		okButton.setBounds(x, y, controlW, controlH);
		cancelButton.setBounds(x + ctrlSpacing, y, controlW, controlH);
		helpButton.setBounds(x + ctrlSpacing + ctrlSpacing, y, controlW, controlH);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);


		y += (controlH + yInset);
		// Returns the total height: 153 with neither option, and 247 with both (the buttons sit at
		// 204, plus 28 and the 15 gap).
		return y;
	}

	public void textValueChanged(TextEvent evt) {
		updateCheckbox(evt.getSource());
	}

	public void actionPerformed(ActionEvent evt) {
		String s = evt.getActionCommand();
		if (s.equals("OK")) {
			if (validateInputs()) {
				// The dialog is disposed before runExport, so the progress dialog appears in its
				// place. Exporting is not re-enabled on this path.
				dispose();
				runExport();
			}
		} else if (s.equals("Cancel")) {
			// Cancelling turns exporting back on, since no export was started.
			dispose();
			setExportEnabled(true);
		} else if (s.equals("Help")) {
			showHelp();
		}
	}

	public void windowClosing(WindowEvent evt) {
		// Closing the window acts the same as Cancel.
		dispose();
		setExportEnabled(true);
	}
}
