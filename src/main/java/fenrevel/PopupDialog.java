/*
 * Gives dialogs empty bodies for all five listener interfaces, so a subclass can act as its own
 * action, item, text, window and mouse listener and override only the callbacks it uses.
 */
package fenrevel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Base of the applets' dialogs: a Dialog that listens to its own components and
 * window. Subclasses register <code>this</code> and override the events they use.
 */
public class PopupDialog extends Dialog
    implements ActionListener, ItemListener, TextListener, WindowListener, MouseListener {

    /**
     * Registers no listeners itself, so none of these callbacks fire until a subclass adds this
     * dialog as a listener; with modal true, setVisible(true) blocks the caller until the dialog
     * is hidden.
     */
    public PopupDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
    }

    public void actionPerformed(ActionEvent e) {}
    public void itemStateChanged(ItemEvent e) {}
    public void textValueChanged(TextEvent e) {}

    public void windowOpened(WindowEvent e) {}
    /**
     * Left empty, so the window's close button does nothing here; a subclass that wants it to work
     * must override this and hide or dispose the dialog.
     */
    public void windowClosing(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}

    public void mouseClicked(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
}
