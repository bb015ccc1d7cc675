/*
 * Shows a popup for saving, mailing, updating or deleting a saved state, and hands the chosen
 * action to an SAE_SaveState. The constructor records the current state's key, owner, name and
 * description. It marks the dialog restricted when the key is the auto-save id or "NONE". It then
 * parses the option string to choose the share behaviour, the default data, the initial-state
 * option and the offered operations, and places every control at absolute coordinates. On OK, the
 * selected operation code is sent to saveState or deleteState. Cancel, window closing and a
 * successful OK re-enable the save buttons through setEnable(true) before the dialog disposes
 * itself.
 */
package fenrevel;

import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

//----------------------------------------------------------------------------
//SaveStateDialog
//----------------------------------------------------------------------------

class SaveStateDialog extends PopupDialog {

	// Data
	SupportApplet applet;
	SAE_SaveState saveState;
	
	// Configuration Options
	String helpUrl = null;
	/**
	 * shared comes only from a "t" or "f" share token; hasShareOption replaces it with a checkbox
	 * when the token is "?".
	 */
	boolean hasShareOption = false, hasInitialOption = false, shared;
	boolean hasMailTo = false, hasDelete = false;
	String data = "";

	// Operation labels and codes
	String[] operationLabels, operationCodes;
	
	// Controls
	Label mailToLabel;
	TextField mailToField, nameField;
	TextArea descriptionArea;
	Checkbox shareCheckbox;
	Checkbox initialCheckbox;
	Choice operationChoice;

	// State variables
	String stateKey = null, stateOwner = "";
	String defaultName = "", defaultDescription = "";
	boolean sharedDefault = false, initialDefault = false;
	/**
	 * -1 means no list index was supplied, which makes parseOptions drop UPDATE and DELETE.
	 */
	int stateIndex = -1;
	
	// Special Booleans
	boolean restricted = false, isNew = false;
	
	//------------------------------------------------------------------------
	// Miscellaneous Methods
	//------------------------------------------------------------------------
	
	// Constructor
	public SaveStateDialog(Frame frame, String title, boolean modal,
			String[] currentState, boolean shared, boolean initial,
			int index, SupportApplet applet, String operations, 
			String help, SAE_SaveState saveState) throws Exception {
		super(frame, title, modal);

		this.applet = applet;
		this.saveState = saveState;
		helpUrl = help;

		// if current state was provided then parse it
		if (currentState != null) {

			// (0) key, (1) owner, (2) name, (3) description
			stateKey = currentState[0];
			stateOwner = currentState[1];
			defaultName = currentState[2];
			defaultDescription = currentState[3];
			
			// if this is the autoSaveState or default state then restrict
			if (stateKey.equals(saveState.autoSaveStateId) || 
					stateKey.equals("NONE"))
				restricted = true;
		}

		// save on the default share/pin values
		sharedDefault = shared;
		initialDefault = initial;
		stateIndex = index;

		// if state key is null then this is a "NEW" state
		isNew = (stateKey == null);

		// initialize the dialog
		setLayout(null);
		try {
			// parseOptions reads restricted, stateOwner and stateIndex, so it must run after they
			// are set above, and layoutControls needs the operation arrays that parseOptions
			// builds.
			parseOptions(operations, saveState);
			Rectangle bounds = layoutControls();
			reshape(bounds.x, bounds.y, bounds.width, bounds.height);
		} catch (Exception ex) {
			// Any failure while parsing or laying out, such as an operation token without a comma,
			// is rethrown as one Exception carrying the original message.
			throw new Exception("ERROR: creating SaveState dialog: " + ex);
		}

		// register for window close events
		addWindowListener(this);

	}

	/**
	 * The option string has the form share|data|operations with an optional fourth |initial token,
	 * e.g. "?||Save,NEW;Mail,MAILTO|t" gives a share checkbox, no data, two operations and an
	 * initial-state checkbox.
	 */
	private void parseOptions(String optionString, SupportAppletElement state) {

		// Break into components and parse: share option, data, operations, initial option
		String[] options = SupportAppletElement.parseTokens(optionString, "|");
		
		// Any share token other than t, f or ? leaves shared false and shows no checkbox.
		hasShareOption = false;
		if (options[0].equalsIgnoreCase("t")) {
			shared = true;
		} else if (options[0].equalsIgnoreCase("f")) {
			shared = false;
		} else if (options[0].equals("?")) {
			hasShareOption = true;
		}

		if (!options[1].equals(""))
			data = options[1];

		if (options.length == 4) {
			hasInitialOption = options[3].equalsIgnoreCase("t");
		}

		
		// Break the operations up by semicolons
		String[] ops = SupportAppletElement.parseTokens(options[2], ";");
		// Both arrays are sized for every token, but only the first c slots are filled, so skipped
		// operations leave null slots at the end.
		operationLabels = new String[ops.length];
		operationCodes = new String[ops.length];

		int c = 0;
		for (int i = 0; i < ops.length; i++) {

			// Split into label and operation
			String label = ops[i].substring(0, ops[i].indexOf(','));
			String code = ops[i].substring(ops[i].indexOf(',') + 1);

			// if state is restricted, then only new option allowed
			if (!restricted || code.equals("NEW")) {
				if (code.equals("MAILTO")) {
					hasMailTo = true;
				} else if (code.equals("DELETE")) {
					// delete is skipped for owned states or without a stateIndex
					if (stateOwner.length() > 0 || stateIndex == -1)
						continue;
					hasDelete = true;
				} else if (code.equals("UPDATE")
						&& (stateOwner.length() > 0 || stateIndex == -1)) {
					// update is skipped for owned states or without a stateIndex
					continue;
				}
				// Kept entries are packed to the front, so the Choice index later maps straight to
				// operationCodes.
				operationLabels[c] = label;
				operationCodes[c] = code;
				c++;
			}
		}
	}

	//------------------------------------------------------------------------
	// Interface Methods
	//------------------------------------------------------------------------

	// ItemListener Interface
	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == operationChoice) {
			int op = operationChoice.getSelectedIndex();
			// The Choice was filled in operationCodes order, so the selected index picks the
			// matching code. MAILTO can only appear when hasMailTo created the mail controls.
			if (operationCodes[op].equals("MAILTO")) {
				mailToLabel.setVisible(true);
				mailToField.setVisible(true);
			} else if (mailToLabel != null) {
				mailToLabel.setVisible(false);
				mailToField.setVisible(false);
			}
		}
	}

	// ActionListener Interface
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("OK")) {

			int op = operationChoice.getSelectedIndex();
			String operation = operationCodes[op], share;

			if (hasShareOption) {
				share = shareCheckbox.getState() ? "t" : "f";
			} else {
				share = shared ? "t" : "f";
			}

			// Initial state
			String initial = null;
			// Without the initial-state checkbox the state is never marked initial.
			if (initialCheckbox == null)
				initial = "f";
			else
				initial = initialCheckbox.getState() ? "t" : "f";

			String mailTo = null;
			// With a mail option, an address is passed only for MAILTO and other operations pass
			// null. Without one, the data token from the option string is passed in its place.
			if (hasMailTo) {
				mailTo = (operation.equals("MAILTO")) ? mailToField
						.getText()
						: null;
			} else {
				mailTo = data;
			}

			// Starts true so an unrecognised operation code still re-enables the buttons.
			boolean success = true;

			// Save the state appropriately
			if (operation.equals("NEW")
					|| operation.equals("MAILTO"))

				// SAVE by creating new state
				success = saveState.saveState(null, nameField.getText(),
						descriptionArea.getText(), share, mailTo, -1, initial);

			else if (operation.equals("UPDATE"))

				// UPDATE selected state
				success = saveState.saveState(stateKey, nameField.getText(),
						descriptionArea.getText(), share, mailTo, stateIndex,
						initial);

			else if (operation.equals("DELETE"))

				// DELETE STATE
				success = saveState.deleteState(stateKey, stateIndex);

			// Re-enable the save state buttons if no errors
			if (success) {
				// On failure the save buttons stay disabled, although the dialog is still
				// disposed.
				saveState.setEnable(true);
			}

			// Dispose of the window
			dispose();
		} else if (command.equals("Cancel")) {
			saveState.setEnable(true);
			dispose();
		} else if (command.equals("Help")) {
			showHelp();
		}
	}

	// WindowListener interface
	@Override
	public void windowClosing(WindowEvent e) {
		saveState.setEnable(true);
		dispose();
	}

	//------------------------------------------------------------------------
	// Private Helper Methods
	//------------------------------------------------------------------------

	private void showHelp() {
		// A help string starting with '-' opens nothing. Otherwise it is resolved against the
		// applet's document base and shown in the window named "HC_EXPORT_HELP".
		if (helpUrl.charAt(0) != '-') {
			AppletContext context = applet.getAppletContext();
			URL url = null;
			try {
				url = new URL(applet.getDocumentBase(), helpUrl);
			} catch (MalformedURLException ex) {
				System.err.println("Export data help url is malformed: "
						+ helpUrl);
			}
			if (url != null)
				context.showDocument(url, "HC_EXPORT_HELP");
		}
	}

	/**
	 * Rows stack downward from Y=40, each advancing by its height plus the 7-pixel gap. With no
	 * optional rows, the buttons sit at Y=187 and the window is 222 high, and each share, initial
	 * or mail row adds 29.
	 */
	private Rectangle layoutControls() {

		int VDIV = 7;
		int LABELWIDTH = 60;
		int ROWHEIGHT = 22;
		int X = 7;
		int Y = 40;

		// Name field
		Label nameLabel = new Label("Name:");
		add(nameLabel);
		nameLabel.setBounds(X, Y, LABELWIDTH, ROWHEIGHT);
		nameField = new TextField(defaultName);
		add(nameField);
		nameField.setBounds(X + LABELWIDTH, Y, 215, ROWHEIGHT);

		Y += ROWHEIGHT + VDIV;
		Label descriptionLabel = new Label("Description:");
		add(descriptionLabel);
		descriptionLabel.setBounds(X, Y, LABELWIDTH, ROWHEIGHT);
		Y += ROWHEIGHT;
		// a NEW state starts with an empty description
		descriptionArea = new TextArea(isNew ? "" : defaultDescription);

		add(descriptionArea);
		descriptionArea.setBounds(10, Y, 272, 50);
		Y += 50 + VDIV;
		if (hasShareOption) {
			shareCheckbox = new Checkbox("Share this state?", sharedDefault);
			add(shareCheckbox);
			shareCheckbox.setBounds(10, Y, 200, ROWHEIGHT);
			Y += ROWHEIGHT + VDIV;
		}
		if (hasInitialOption) {
			initialCheckbox = new Checkbox("Make this the initial state?",
					initialDefault);
			add(initialCheckbox);
			initialCheckbox.setBounds(10, Y, 200, ROWHEIGHT);
			Y += ROWHEIGHT + VDIV;
		}
		// Extra 10 pixels separate the checkboxes from the operation row.
		Y += 10;
		Label operationLabel = new Label("Operation:");
		add(operationLabel);
		operationLabel.setBounds(X, Y, LABELWIDTH, ROWHEIGHT);
		operationChoice = new Choice();
		add(operationChoice);
		operationChoice.setBounds(X + LABELWIDTH, Y, 215, ROWHEIGHT);
		operationChoice.addItemListener(this);

		Y += ROWHEIGHT + VDIV;

		// Stops at the first null slot left by skipped operations in parseOptions.
		for (int i = 0; i < operationLabels.length
				&& operationLabels[i] != null; i++)
			operationChoice.add(operationLabels[i]);

		if (hasMailTo) {
			mailToLabel = new Label("Mail To:");
			add(mailToLabel);
			// The mail row starts hidden but its space is always reserved, and itemStateChanged
			// shows it when MAILTO is chosen.
			mailToLabel.setVisible(false);
			mailToLabel.setBounds(X, Y, LABELWIDTH, ROWHEIGHT);
			mailToField = new TextField(20);
			add(mailToField);
			mailToField.setVisible(false);
			mailToField.setBounds(X + LABELWIDTH, Y, 215, ROWHEIGHT);
			Y += ROWHEIGHT + VDIV;
		}

		int BUTTONHEIGHT = 28, BUTTONWIDTH = 50;
		Button okButton = new Button("OK");
		add(okButton);
		Button cancelButton = new Button("Cancel");
		add(cancelButton);

		// horizontal spacing between the buttons
		int width = 100;

		// add buttons and center them
		int BUTTONLEFT = width / 2 - BUTTONWIDTH / 2;
		// BUTTONLEFT is 100/2 - 50/2 = 25, so OK sits at x=25, Cancel at 125 and Help at 225.
		okButton.setBounds(BUTTONLEFT, Y, BUTTONWIDTH, BUTTONHEIGHT);
		cancelButton.setBounds(BUTTONLEFT + width, Y, BUTTONWIDTH,
				BUTTONHEIGHT);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// The Help button exists only when a help string was given, so showHelp is never reached
		// with a null helpUrl.
		if (helpUrl != null) {
			Button helpButton = new Button("Help");
			add(helpButton);
			helpButton.setBounds(BUTTONLEFT + width + width, Y, BUTTONWIDTH,
					BUTTONHEIGHT);
			helpButton.addActionListener(this);
		}

		// The dialog is placed at (20,20) with a fixed width of 300, and its height ends one gap
		// below the buttons.
		return new Rectangle(20, 20, 300, Y + BUTTONHEIGHT + VDIV);
	}

}
