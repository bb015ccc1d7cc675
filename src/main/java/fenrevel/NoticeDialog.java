package fenrevel;

import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

/**
 * The class implements an specific dialog window capable to display a message in the
 * form of a string that includes new-line separators (\n)
 *
 * @see PopupDialog
*/

public class NoticeDialog extends PopupDialog {

String []lines;

SupportAppletElement owner;

/**
Constructor for a notice dialog window
@param App the parent frame of this dialog
@param title the title of the dialog window
@param modal true if the window is modal (freezes the rest)
@param info the message (with \n to separate lines)
@param aE the caller
*/
   public NoticeDialog( Frame App,String title, boolean modal, String info, 
                        SupportAppletElement aE ) {
      super( App, title, modal );
      owner = aE;
      lines  = SupportAppletElement.parseTokens( info, "\n" );
      // disable default layout management.
      setLayout( null );
      int maxLen = 0;
      for( int i=0;i<lines.length;i++ ) {
         int len = lines[i].length()*5;
         if( len>maxLen ) maxLen=len;
      }
      int w = (int)(maxLen*1.5);

      //add ok button
      Button b = new Button( "OK" );
      add( b );
      b.setBounds( (w/2)-25, (lines.length+1)*20 + 20 , 50, 22 );
      b.addActionListener( this );
      // set the bounds of the container
      reshape( 100, 100, w, (lines.length+1)*20 + 50 );
      // capture the close of the window.
      addWindowListener( this );
   }

/**
Handles button actions
@param e Button action to manage
*/
   public void actionPerformed( ActionEvent e ) {
      String Temp = e.getActionCommand();
      // handle the 'OK' button
      if( Temp.equals( "OK" ) ) {
         owner.setEnable( true );
         dispose();
      }
   }

/**
Managed ther close of the dialog window
@param evt Event to manage
*/
   public void windowClosing( WindowEvent evt ) {
      owner.setEnable( true );
      // close the window.
      dispose();
   }

/**
Draws the dialog window
@param g Graphical context of the window
*/
    public void paint( Graphics g ) {
       g.setColor( Color.black );
       for( int i=0;i<lines.length;i++) {
          g.drawString( lines[i],15,(i+1)*20+20 );
      }
    }

   
}
