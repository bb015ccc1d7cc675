package fenrevel;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

/**
 * The class implements an specific dialog window to ask the user one of the two
 * proposed choices.
 *
 * @see PopupDialog
 */
public class OptionDialog extends PopupDialog {

    String[] lines; // the multiple information lines to display
    Component target; // the component that receive choices.
    String Command; // the command sent for the 'OK' button
    String Alternative; // the label and command of the first of two buttons
    String NewExit; // the label and command of the second of two buttons

    /**
     * Constructor for an dialog window
     *
     * @param App The parent frame used as owner for the dialog window.
     * @param title The title of the dialog window
     * @param modal True if the dialog window must be modal.
     * @param info The message that should be displayed (with \n to separate
     * lines).
     * @param twoButton True if two button should be displayed.
     * @param aC The component that should receive the choice.
     * @param Com the command sent when the user presses 'OK' or closes the
     * window.
     * @param Alt the label and command of the first button when two buttons
     * are displayed.
     * @param newExit the label and command of the second button, also sent
     * when the window is closed and Com is null.
     */
    public OptionDialog(Frame App, String title, boolean modal, String info,
            boolean twoButton, Component aC, String Com, String Alt, String newExit) {
        super(App, title, modal);

        target = aC;
        lines = SupportAppletElement.parseTokens(info, "\n");
        Command = Com;
        Alternative = Alt;
        NewExit = newExit;
        // disable default layout management.
        setLayout(null);
        int maxLen = 0;
        for (int i = 0; i < lines.length; i++) {
            int len = lines[i].length() * 5;
            if (len > maxLen) {
                maxLen = len;
            }
        }
        int w = (int) (maxLen * 1.2);

        //add OK and cancel button button
        String lavelOr = (twoButton == true) ? Alternative : "OK";
        Button b = new Button(lavelOr);
        add(b);
        int bS = (twoButton == true) ? (int) (Alternative.length() * 5 * 1.5) : 50;
        int firstPosition = (twoButton == true) ? w / 3 - bS / 2 : (w / 2) - 25;
        b.setBounds(firstPosition, (lines.length + 1) * 20 + 20, bS, 22);
        b.addActionListener(this);

        if (twoButton == true) {

            b = new Button(NewExit);
            add(b);
            bS = (int) (NewExit.length() * 5 * 1.5);
            firstPosition = 2 * w / 3 - bS / 2;
            b.setBounds(firstPosition, (lines.length + 1) * 20 + 20, bS, 22);
            b.addActionListener(this);

        }
        // set the bounds of the container


        reshape(100, 100, w, (lines.length + 1) * 20 + 50);
        // capture the exit from the window.
        addWindowListener(this);

    }

    /**
     * Handles button actions
     * @param e Button action to manage
     */
    public void actionPerformed(ActionEvent e) {
        String Temp = e.getActionCommand();
        // send the command of the clicked button and close the window.

        if (Temp.equals("OK")) {
            // respond to the target component.
            target.handleEvent(new Event(null, Event.ACTION_EVENT, Command));
            // Close the window.
            dispose();
        } else if (Temp.equals(Alternative)) {
            // respond to the target component.
            target.handleEvent(new Event(null, Event.ACTION_EVENT, Alternative));
            // Close the window.
            dispose();
        } else {
            if (Temp.equals(NewExit)) {
                // respond to the target component.
                target.handleEvent(new Event(null, Event.ACTION_EVENT, NewExit));
                // Close the window.
                dispose();
            }
        }
    }

    /**
     * Managed ther close of the dialog window
     * @param evt Event to manage
     */
    public void windowClosing(WindowEvent evt) {
        // respond to the target component.
        String tempCom = (Command != null) ? Command : NewExit;
        target.handleEvent(new Event(null, Event.ACTION_EVENT, tempCom));

        // close the window.
        dispose();
    }

    /**
     * Draws the dialog window
     * @param g Graphical context of the window
     */
    public void paint(Graphics g) {
        g.setColor(Color.black);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 15, (i + 1) * 20 + 20);
        }
    }
}
