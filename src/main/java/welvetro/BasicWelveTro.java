package welvetro;

import fenrevel.FastHashtable;
import fenrevel.FastVector;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.Statics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * An implementation of a ClickMenuInterface that handles generic menu needs
 * for use with hypertext (or similar) applets.
 *<code>
 *
 *  Parameters:
 *
 *   None
 *</code>
 *
 * Item types: 0 disabled, 1 normal, 2 bold, 3 separator, 4 italic, 5 bold italic.
 */
public class BasicWelveTro implements ClickMenuInterface {

  protected String[]   itemTexts;
  protected byte[]     itemTypes;

  protected int        selectedIndex;     /** The index of the menu item that is highlighted */
  protected boolean    active;            /** Does the applet have a menu popped up? */

  protected int        bottomY;           /** Y coordinate of the bottom border of the menu */
  protected int        leftX;             /** X coordinate of the left border of the menu */
  protected int        topY;              /** Y coordinate of the top border of the menu */
  protected int        rightX;            /** X coordinate of the right border of the menu */
  protected int        itemHeight;        /** Height of each menu item */

  protected FastVector[] groups;
  protected String[]  renderedTexts;     /** Item texts with data filled in and style tags removed */


  /**  Parse the item styles up front so the menu draws quickly.
    */

  public void setData(String[] items) {

      // Remove the old data
      this.off();

      // Enable the new data
      itemTexts = items;
      itemTypes = new byte[itemTexts.length];
      renderedTexts = new String[itemTexts.length];

      // All items are normal text at start
      for (int i = 0; i < itemTypes.length; i++) {
          itemTypes[i] = 1;
      }

      // Process each item
      for (int i = 0; i < itemTexts.length; i++) {

          // Make a determination about what style to make this item
          if (itemTexts[i].startsWith("<b><i>") || itemTexts[i].startsWith("<i><b>")
             || itemTexts[i].startsWith("<B><I>") || itemTexts[i].startsWith("<I><B>")) {
                  itemTypes[i] = 5;
          } else if (itemTexts[i].startsWith("<b>") || itemTexts[i].startsWith("<B>")) {
              itemTypes[i] = 2;
          } else if (itemTexts[i].equals("SEPARATOR")) {
              itemTypes[i] = 3;
          } else if (itemTexts[i].startsWith("<i>") || itemTexts[i].startsWith("<I>")) {
              itemTypes[i] = 4;
          }
      }
  }


  /**  Take down the menu
    */

  public void off() {
      itemTexts = null;
      itemTypes = null;
      active = false;
      selectedIndex = -1;
      itemHeight = -1;
      rightX = -1;
      topY = -1;
      leftX = -1;
      bottomY = -1;
  }


  /**  Handle a mouse move event, could result in a change of selectedIndex
    */

  public boolean mouseMove(int x,int y) {
      if (!active) {
          return false;
      }

      // Are we over the actual menu? Need to update selection if so.
      if (overMenu(x,y)) {
          return updateSelection(itemAt(y));
      } else {
          return updateSelection(-1);
      }
  }


  /** Determine if the mouse is over a menu item
    */

  public boolean overMenu(int x,int y) {
      if (x < leftX || x > rightX || y < topY || y > bottomY) {
          return false;
      }
      return true;
  }


  /**  Perform a hit test using a mouse event location. This corrects for
    *  the true drawing location of the menu as well as skipping over
    *  separators and disabled items.
    */

  public int hitTest(int x,int y) {

      if (!overMenu(x,y)) {
          return -1;
      }

      int result = itemAt(y);

      if (itemTypes[result] == 0 || itemTypes[result] == 3) {
          result = -1;
      }

      return result;
  }


  /**  Compute the index of the current cursor position
    */

  protected int itemAt(int y) {
      return (y - topY) / itemHeight;
  }


  /**  Change the value of what's highlighted base on the passed index
    *  @return true if the highlighted index actually changed
    */

  protected boolean updateSelection(int newindex) {

      boolean result = false;
      if ((selectedIndex >= 0) &&
           (newindex == -1 || newindex != selectedIndex)) {
          selectedIndex = -1;
          result = true;
      }

      if (newindex >= 0 && newindex != selectedIndex) {

          if (itemTypes[newindex] != 0 && itemTypes[newindex] != 3) {
              // A good selection, highlight it.
              selectedIndex = newindex;
              result = true;
          }
      }
      return result;
  }


  /**  Determine the height of the menu so that the caller can allocate space for it.
    *  This is not efficient. It is meant to be used in conjunction with draw method
    *  only from time to time, not in tight pollling loops.
    */

  public Dimension prepare(Graphics g,FastHashtable config,int renderWidth,NodeInterface node,HCDataInterface dataSource) {

      if (itemTexts == null) {
          return null;
      }

      // Now we need to do the general text processing
      for (int i = 0; i < itemTexts.length; i++) {

          // First fill in any embedded data tags
          renderedTexts[i] = Statics.fillData(itemTexts[i],dataSource,node);

          // Next fill in an escape characters
          renderedTexts[i] = Statics.findReplace(Statics.findReplace(renderedTexts[i],"\\ob;","{"),"\\cb;","}");

          // Remove formatting characters as we draw these guys in one font
          if (renderedTexts[i].startsWith("<b>") || renderedTexts[i].startsWith("<B>")) {

              // Nuke the bold
              renderedTexts[i] = renderedTexts[i].substring(3);

              if (renderedTexts[i].startsWith("<i>") || renderedTexts[i].startsWith("<I>")) {
                  renderedTexts[i] = renderedTexts[i].substring(3);
              }

          } else if (renderedTexts[i].startsWith("<i>") || renderedTexts[i].startsWith("<I>")) {
              renderedTexts[i] = renderedTexts[i].substring(3);
          }

          // Need to at least remove these
          if (renderedTexts[i].startsWith("<b>") || renderedTexts[i].startsWith("<B>")) {
              renderedTexts[i] = renderedTexts[i].substring(3);
          }
      }


      // The menu is bold, let's determine the height of each rendered text item.
      Font oldFont = g.getFont();
      g.setFont((Font)config.get("text.font.bold"));

      // Find the height an item needs to be
      int h = g.getFontMetrics().getHeight();

      // Restore the old font
      g.setFont(oldFont);

      // Add padding for now
      return new Dimension(renderWidth,itemTexts.length * h + 4);
  }


  /**  Draw the menu using the colors and data provided.
    */

  public void draw(Graphics g,FastHashtable colorConfig,int x,int y,int renderWidth) {

      if (itemTexts == null) {
          return;
      }

      // Remember we have drawn the menu
      active = true;

      // Remember the old graphics settings so we can restore them later
      Font oldFont = g.getFont();
      Color oldColor = g.getColor();

      // Get the fonts we are going to use.
      Font normalFont = (Font)colorConfig.get("text.font.normal");
      Font boldFont = (Font)colorConfig.get("text.font.bold");
      Font italicFont = (Font)colorConfig.get("text.font.italic");
      Font boldItalicFont = (Font)colorConfig.get("text.font.bolditalic");

      // Get the colors we are going to use
      Color menuTextColor = (Color)colorConfig.get("menu.text.color.normal");
      Color menuHighlightTextColor = (Color)colorConfig.get("menu.text.color.highlight");
      Color menuHighlightColor = (Color)colorConfig.get("menu.color.highlight");
      Color menuBackgroundColor = (Color)colorConfig.get("menu.color.background");
      Color menuBoundaryColor = (Color)colorConfig.get("menu.color.boundary");
      Color menuDisableTextColor = (Color)colorConfig.get("menu.text.color.disable1");
      Color menuDisableTextColor2 = (Color)colorConfig.get("menu.text.color.disable2");

      Image menuLeft = (Image)colorConfig.get("menu.image.left");
      Image menuRight = (Image)colorConfig.get("menu.image.right");

      int width = renderWidth;

      // Determine the height of each menu item
      g.setFont(boldFont);
      itemHeight = g.getFontMetrics().getHeight();
      int ascent = g.getFontMetrics().getAscent();

      int menuHeight = itemTexts.length * itemHeight + 4;

      // Find the width of the left off-set
      int leftOffset = (menuLeft != null ? menuLeft.getWidth(null) : 1);
      int rightOffset = (menuRight != null ? menuRight.getWidth(null) : 1);

      // Remember these for later
      leftX = x + leftOffset + 1;
      topY = y + 2;
      rightX = x + width - rightOffset - 2;
      bottomY = y + menuHeight - 3;

      //  Fill it with a background color
      g.setColor(menuBackgroundColor);
      g.fillRect(x + leftOffset,y + 1,width - leftOffset - rightOffset,menuHeight - 2);

      // Draw the boundary
      g.setColor(menuBoundaryColor);

      // Draw the top and bottom
      g.drawLine(x + leftOffset,y,x + width - rightOffset - 1,y);
      g.drawLine(x + leftOffset,y + menuHeight - 1,x + width - rightOffset - 1,y + menuHeight - 1);

      // Now render the images (or the line)
      if (menuLeft != null) {
          g.drawImage(menuLeft,x,y,menuLeft.getWidth(null),menuHeight,null);
      } else {
          // Draw the left border
          g.drawLine(x,y,x,y + menuHeight - 1);
      }
      if (menuRight != null) {
          g.drawImage(menuRight,x + width - rightOffset,y,menuRight.getWidth(null),menuHeight,null);
      } else {
          // Draw the right border
          g.drawLine(x + width - 1,y,x + width - 1,y + menuHeight - 1);
      }

      // First line
      int n = topY + ascent;

      // Draw the text
      for (int i = 0; i < itemTexts.length; i++) {

          // Assume we aren't going to do anything special with this item
          boolean handledSpecially = false;
          boolean isSeparator = false;

          // Switch based on what type of item this is
          switch (itemTypes[i]) {
              case 1 : {
                       if (g.getFont() != normalFont) {
                          g.setFont(normalFont);
                       }
                       break;
                   }
              case 5 : {
                         if (g.getFont() != boldItalicFont) {
                           g.setFont(boldItalicFont);
                         }
                         break;
                     }
              case 2 : {
                       if (g.getFont() != boldFont) {
                          g.setFont(boldFont);
                       }
                       break;
                   }
              case 4 : {
                         if (g.getFont() != italicFont) {
                            g.setFont(italicFont);
                         }
                         break;
                   }
              case 3 : {
                       isSeparator = true;
                       break;
                   }
              default : {
                       // Disabled item
                       if (g.getFont() != normalFont) {
                         g.setFont(normalFont);
                       }
                       handledSpecially = true;
                       break;
                   }
          }

          if (handledSpecially) {
              // Draw the text, lighter color offset slightly to right
              g.setColor(menuDisableTextColor);
              g.drawString(renderedTexts[i],leftX + 1,n + 1);
              // Draw the text, darker color
              g.setColor(menuDisableTextColor2);
              g.drawString(renderedTexts[i],leftX,n);
          } else if (isSeparator) {
              int k = n - ascent + itemHeight / 2;
              // Draw the line, lighter color offset slightly to right
              g.setColor(menuDisableTextColor);
              g.drawLine(leftX + 1,k + 1,rightX,k + 1);
              // Draw the line, darker color
              g.setColor(menuDisableTextColor2);
              g.drawLine(leftX,k,rightX - 1,k);
          } else {

              // Not disabled, or special. But might be highlighted.
              if (i == selectedIndex) {
                  g.setColor(menuHighlightColor);
                  g.fillRect(leftX,n - ascent,width - leftOffset - rightOffset - 2,itemHeight);
                  g.setColor(menuHighlightTextColor);
              } else {
                  g.setColor(menuTextColor);
              }
              g.drawString(renderedTexts[i],leftX,n);
          }

          // Move down to the next item
          n += itemHeight;
      }

      // Restore the old state of the graphics context
      g.setFont(oldFont);
      g.setColor(oldColor);
  }

  /**  Disables a certain element
    */

  public void disable(int index) {
      if (index >= 0 && index < itemTexts.length && itemTypes[index] != 3) {
          itemTypes[index] = 0;
      }
  }

}
