/*
 * Runs a dialog for editing a color bar: a list of colors, each paired with a number or, in enum
 * mode, a text. setColorData must run before the dialog is shown, because addNotify lays out every
 * component from the bar rectangle and mode it stores. The entries live in parallel arrays
 * (colors, values or textValues, positions) plus the labels vector. Color and value edits from the
 * picker, a dragged pointer or the value field update those arrays, re-serialize them through
 * rebuildColorText into colorInterface, and repaint from an off-screen buffer. OK hands the final
 * text and labels to sae, Reset hands it nulls, and Cancel or closing the window calls
 * cancelEditor.
 */
package fenrevel;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.WindowEvent;

public class ColorPickerDialog extends PopupDialog
   implements ColorPickerListener, MouseMotionListener{
   ColorPicker colorPicker;
   NodeColorInterface colorInterface;
   Rectangle barBounds;
   TextField labelField, valueField;
   SAE_GSCText sae;
   Polygon pointer, selectedPointer, leftPointer, rightPointer,
           selectedLeftPointer, selectedRightPointer;
   /**
    * Pixel offset of each entry's pointer from barBounds.x, filled by layoutPositions and moved by
    * mouseDragged; paint, shiftEntries and mouseDragged all synchronize on this array.
    */
   int positions[];
   /**
    * Hit boxes for mousePressed. In numeric mode enumRegion is the 13-pixel box for a lone pointer
    * and region the 7-pixel box for each half of a pair; in enum mode enumRegion is one list cell
    * and region is null.
    */
   Rectangle enumRegion, region;
   final static int BORDER = 10, ARROW_HEIGHT = 6;
   /**
    * dragging is set only by a press that hits a pointer and cleared on release; each skip flag
    * swallows the one TextEvent caused by the dialog's own setText calls.
    */
   boolean dragging = false, skipValueEvent = false, skipLabelEvent = false;
   /**
    * editLevel gates editing: drags need at least 2, the value field more than 1, the label field
    * more than 2. pendingIndex is the other half of a clicked pointer pair, or -1.
    */
   int editLevel = 0, pendingIndex = -1;

   /**
    * Off-screen image sized to the dialog in addNotify; paint draws everything into it before
    * copying it to the screen.
    */
   Image buffer;
   Graphics ibGraphics;
   Color textColor = new Color(0xAA8800);
   Font plainFont = null, font = null;
   /**
    * Index of the entry being edited, or -1 before any selection; colors holds each entry's RGB as
    * parsed from hex.
    */
   int selected = -1, colors[];
   /**
    * Numeric value per entry; Double.NEGATIVE_INFINITY marks an entry written without a value
    * until layoutPositions fills it.
    */
   double values[];
   String textValues[];
   /**
    * endValues hold the first and last values used when OK builds the result; minValue and
    * maxValue start at NEGATIVE_INFINITY and become the smallest and largest values given
    * explicitly.
    */
   double endValues[] = new double[2],
          minValue = Double.NEGATIVE_INFINITY,
          maxValue = Double.NEGATIVE_INFINITY;
   /**
    * Label per entry, indexed like colors; shiftEntries moves labels together with the values.
    */
   FastVector labels;
   String colorBarText;
   /**
    * Range shown as the end labels; setColorData widens it to take in any explicit value that lies
    * outside it.
    */
   double dataMin, dataMax;
   String key;
   /**
    * Set from single-letter options in the key.
    */
   boolean hasOpacity = false,
           hasStep = false,
           hasReverse = false,
           enumMode;
   int enumColumns;

public ColorPickerDialog(Frame f, SAE_GSCText sae){
   super(f, "Colorbar Editor", true);
   setResizable(false);
   this.sae = sae;
   colorPicker = new ColorPicker();
   // Null layout: addNotify gives every component an absolute position and size.
   setLayout(null);
   setBackground(new Color(0xEEEEBB));
   addMouseListener(this);
   addMouseMotionListener(this);
   addWindowListener(this);
}

/**
 * Lays out the dialog once its peer exists, since insets are only known then; it reads barBounds,
 * enumMode and enumColumns, so setColorData must already have run.
 */
public void addNotify(){
   super.addNotify();
   Insets insets = getInsets();

   // barBounds is the caller's Rectangle stored by setColorData, so placing the bar here also
   // moves it for the caller.
   barBounds.x = BORDER * 2 + insets.left;
   // Numeric mode leaves 25 pixels above the bar for the dash line, the number labels and the
   // pointers; enum mode leaves 5.
   barBounds.y = insets.top + colorPicker.totalHeight + (enumMode ? 5 : 25);
   int nextY = barBounds.y + barBounds.height + BORDER;
   if(!enumMode)
      nextY += 11;
   int w = barBounds.x + barBounds.width;
   // When the bar is narrower than the picker, the dialog takes the picker's width and the bar is
   // centred in it; e.g. w 300 and a bar width of 200 give barBounds.x 50.
   if(barBounds.x + barBounds.width <
      colorPicker.totalWidth + insets.left + insets.right){
      w = colorPicker.totalWidth + insets.left + insets.right;
      barBounds.x = w / 2 - barBounds.width / 2;
   }

   // In enum mode the box is one list cell (column width enumColumns + 18 + BORDER, height 10)
   // whose position hitTestColumn sets. In numeric mode both boxes span from just above the
   // pointers to 20 pixels under the bar, and mousePressed only moves them sideways.
   enumRegion = enumMode ?
                new Rectangle(0, 0,
                   enumColumns + 18 + BORDER,
                   10) :
                new Rectangle(0, barBounds.y - ARROW_HEIGHT - 1,
                   11 + 2, barBounds.height + ARROW_HEIGHT + 20);
   region = enumMode ?
            null :
            new Rectangle(0, barBounds.y - ARROW_HEIGHT - 1,
               8 - 1, barBounds.height + ARROW_HEIGHT + 20);

   colorPicker.addColorPickerListener(this);
   add(colorPicker);
   colorPicker.setBounds(insets.left, insets.top,
      colorPicker.totalWidth, colorPicker.totalHeight);

   // Both fields stay disabled until mousePressed selects an entry and editLevel allows editing.
   valueField = new TextField(10);
      valueField.addTextListener(this);
      valueField.setEnabled(false);
      add(valueField);
      valueField.setSize(valueField.getPreferredSize());
      valueField.setLocation(colorPicker.totalWidth/2 -
         valueField.getSize().width/2, nextY);
   nextY += valueField.getSize().height + BORDER/2;

   labelField = new TextField(10);
      labelField.addTextListener(this);
      labelField.setEnabled(false);
      add(labelField);
      labelField.setSize(labelField.getPreferredSize());
      labelField.setLocation(colorPicker.totalWidth/2 -
         labelField.getSize().width/2, nextY);
   nextY += labelField.getSize().height + BORDER;

   // Three 60-pixel buttons 75 pixels apart; their labels are the action commands that
   // actionPerformed compares.
   Button button = new Button("Reset");
      add(button);
      button.setSize(60, button.getPreferredSize().height);
      button.setLocation(15 + insets.left, nextY);
      button.addActionListener(this);

   button = new Button("OK");
      add(button);
      button.setSize(60, button.getPreferredSize().height);
      button.setLocation(90 + insets.left, nextY);
      button.addActionListener(this);

   button = new Button("Cancel");
      add(button);
      button.setSize(60, button.getPreferredSize().height);
      button.setLocation(165 + insets.left, nextY);
      button.addActionListener(this);

   // The height ends BORDER pixels under the buttons; the buffer is created after this so it
   // matches the final size.
   setSize(w, nextY + button.getSize().height + insets.bottom + BORDER);

   Dimension d = getSize();
   buffer = createImage(d.width, d.height);
   ibGraphics = buffer.getGraphics();

   // Each pointer's middle vertex is its tip at y 10, and paint shifts the shapes so that vertex
   // marks the position. The left and right halves, used when two entries sit one pixel apart,
   // meet at x 0 so the pair reads as one arrow; the selected shapes are wider and reach y 0.
   int xpoints[] = {-6, 0, 6}, ypoints[] = {4, 10, 4};
   pointer = new Polygon(xpoints, ypoints, 3);
   xpoints = new int[] {-10, 0, 10};
   ypoints = new int[] {0, 10, 0};
   selectedPointer = new Polygon(xpoints, ypoints, 3);

   xpoints = new int[] {-7, -1, -1};
   ypoints = new int[] {4, 10, 4};
   leftPointer = new Polygon(xpoints, ypoints, 3);

   xpoints = new int[] {1, 1, 7};
   ypoints = new int[] {4, 10, 4};
   rightPointer = new Polygon(xpoints, ypoints, 3);

   xpoints = new int[] {-11, -1, -1};
   ypoints = new int[] {0, 10, 0};
   selectedLeftPointer = new Polygon(xpoints, ypoints, 3);

   xpoints = new int[] {1, 1, 11};
   ypoints = new int[] {0, 10, 0};
   selectedRightPointer = new Polygon(xpoints, ypoints, 3);
}

/**
 * Loads the entries to edit from colorBarText: comma-separated hex colors, each optionally
 * followed by ':' and a value or text. It then prepares positions; barBounds and labels are kept
 * by reference, not copied.
 */
public void setColorData(String key,
                         String colorBarText, FastVector labels,
                         NodeColorInterface colorInterface,
                         double dataMin, double dataMax, Rectangle barBounds,
                         Font vectorPlainFont, int editLevel, boolean enumMode,
                         int enumColumns) throws Exception{
   this.plainFont = vectorPlainFont;
   // Bold version, one point larger, used for the selected value's label.
   this.font = new Font(plainFont.getName(), Font.BOLD, plainFont.getSize() + 1);
   this.colorBarText = colorBarText;
   this.barBounds = barBounds;
   this.labels = labels;
   this.colorInterface = colorInterface;
   this.dataMin = dataMin;
   this.dataMax = dataMax;
   this.editLevel = editLevel;
   this.enumMode = enumMode;
   this.enumColumns = enumColumns;
   this.key = key;

   // The key is split on '^'; the first two tokens are skipped, and the first character of each
   // later token switches an option.
   FastStringTokenizer fst = new FastStringTokenizer(key, "^");
   fst.nextToken();
   fst.nextToken();
   String token;
   while(fst.hasMoreTokens()){
      token = fst.nextToken().trim();
      char ch = token.charAt(0);
      switch(ch){
      case 'o':
         hasOpacity = true;
         break;
      case 's':
         hasStep = true;
         break;
      case 'r':
         hasReverse = true;
         break;
      }
   }

   String stringValues[] = Statics.parseStrings(colorBarText, ",");
   colors = new int[stringValues.length];
   if(enumMode)
      textValues = new String[stringValues.length];
   else
      values = new double[stringValues.length];
   // An entry without ':' is only a color; e.g. 'ff0000:2.5' gives color 0xff0000 with value 2.5,
   // while 'ff0000' gives the value NEGATIVE_INFINITY. A malformed number throws out of this
   // method.
   for(int i = 0; i < stringValues.length; i++){
      int separator = stringValues[i].indexOf(':');
      colors[i] = separator == -1 ? Integer.parseInt(stringValues[i], 16) :
         Integer.parseInt(stringValues[i].substring(0, separator).trim(), 16);

      if(enumMode)
         textValues[i] = stringValues[i].substring(separator + 1).trim();
      else{
         values[i] = separator == -1 ? Double.NEGATIVE_INFINITY :
            Double.valueOf(stringValues[i].substring(separator + 1).trim()).doubleValue();
         // Only explicit values widen the data range and set minValue and maxValue.
         if(values[i] != Double.NEGATIVE_INFINITY){
            if(values[i] < this.dataMin)
               this.dataMin = values[i];
            else
               if(values[i] > this.dataMax)
                  this.dataMax = values[i];

            if(minValue == Double.NEGATIVE_INFINITY || values[i] < minValue)
               minValue = values[i];
            if(values[i] > maxValue)
               maxValue = values[i];
         }
      }
   }
   // layoutPositions sets endValues again once the gaps are filled.
   if(!enumMode){
      endValues[0] = values[0];
      endValues[1] = values[colors.length - 1];
      positions = new int[stringValues.length];
      layoutPositions();
   }
   rebuildColorText();
}

/**
 * Fills missing values, then gives each entry a pixel along the bar by walking pixels 0 to WIDTH
 * with a running value. Entries stay in order, but closely spaced values are spread apart.
 */
private void layoutPositions(){
   double min = hasReverse && minValue > dataMin ? dataMin : minValue;
   double max = hasReverse && maxValue < dataMax ? dataMax : maxValue;
   if(min == Double.NEGATIVE_INFINITY && max == Double.NEGATIVE_INFINITY){
      min = dataMin;
      max = dataMax;
   }
   double increment;
   if(max - min == 0.0)
      increment = 10;
   int i, j, runLeft = 0;

   // fill runs of missing values by interpolating between their neighbours
   if(values[0] == Double.NEGATIVE_INFINITY)
      values[0] = dataMin;
   endValues[0] = values[0];
   // Each pass finds the next missing value, backs up to the known value before it (runLeft) and
   // forward to the next known one, and interpolates when both exist. The pass ends at that known
   // index, so j reaches colors.length when no gap is left; a run with no known value after it is
   // handled once the last value is set below.
   for(j = runLeft; j < colors.length;){
      for(i = j; i < colors.length; i++)
         if(values[i] == Double.NEGATIVE_INFINITY)
            break;
      runLeft = i;
      if(runLeft > 0)
         runLeft--;
      for(i = runLeft + 1; i < colors.length; i++)
         if(values[i] != Double.NEGATIVE_INFINITY)
            break;
      j = i;
      if(j - runLeft > 1 && i < colors.length)
         interpolate(runLeft, j);
   }
   // Missing ends take the data range: e.g. values ?, 4, ?, ? with dataMin 0 and dataMax 10 become
   // 0, 4, 7, 10 once the trailing run is interpolated.
   if(values[colors.length - 1] == Double.NEGATIVE_INFINITY)
      values[colors.length - 1] = dataMax;
   endValues[1] = values[colors.length - 1];
   // j always equals colors.length here, since the loop above only stops there; this interpolates
   // the final run up to the newly set last value.
   if(j == colors.length){ // extra one at end
      j--;
      if(j - runLeft > 1)
         interpolate(runLeft, j);
   }

   // Entries are meant to land at least intervalScaleFactor pixels apart; WIDTH is the usable bar
   // width, 27 pixels less than barBounds.
   int intervalScaleFactor = 12;
   int WIDTH = barBounds.width - 27, lastIndex = colors.length - 1, skip = -1;
   double stepSize = (values[colors.length - 1] - values[0]) / WIDTH,
          difference, value = values[0] - stepSize;
   boolean adjusted = false;

   // value advances by stepSize per pixel, and an entry is placed when value reaches it, or forced
   // at the first and last pixel. On each placement the step is re-planned from the gap to the
   // next entry: a gap shorter than 12 steps is stretched to 12 pixels, and after a stretch the
   // rest of the range is spread over the remaining pixels. E.g. values 0, 1, 100 with WIDTH 200
   // start at 0.5 per pixel, shrink to 1/12 so 1 lands near pixel 12, then use about 99/188 until
   // 100 is forced at pixel 200.
   for(j = 0, i = 0 ; i <= WIDTH; i++){
      value += stepSize;
      // With a zero step the value never advances. skip then counts pixels from 0 up to
      // intervalScaleFactor and back to -1, and a placement is only allowed at -1, so equal values
      // get one pointer every 13 pixels.
      if(stepSize == 0.0)
         skip++;
      if(skip == intervalScaleFactor)
         skip = -1;
      if(skip == -1 && (i == 0 || i == WIDTH ||
         (j < lastIndex && value >= values[j]))){
         if(j < lastIndex){
            difference = values[j + 1] - values[j];
            value = values[j];
            // Equal neighbours: at the first pixel the step drops to zero. Later, the step is
            // spread over the remaining pixels, and if that is zero too (everything left is
            // equal), it is taken from the range already covered.
            if(difference == 0.0){
               if(i == 0){
                  stepSize = 0.0;
                  adjusted = true;
               }
               else{
                  stepSize = (values[colors.length - 1] - value) / (WIDTH - i);
                  if(stepSize == 0.0){
                     stepSize = (value - values[0]) / i;
                     adjusted = true;
                  }
                  else
                     adjusted = false;
               }
            }
            else if(difference / stepSize < intervalScaleFactor){
               stepSize = difference / intervalScaleFactor;
               adjusted = true;
            }
            else if(adjusted){
               stepSize = (values[colors.length - 1] - value) / (WIDTH - i);
               adjusted = false;
            }
         }
         positions[j++] = i;
      }
   }
}

/**
 * Overwrites the values strictly between start and end with evenly spaced ones; e.g. a start value
 * of 0 and an end value of 10, two indices apart, put 5 in between.
 */
private void interpolate(int start, int end){
   double step = (values[end] - values[start]) / (end - start);
   for(int k = start + 1; k < end; k++){
      values[k] = values[k - 1] + step;
   }
}

/**
 * Recolors the selected entry with the picker's color, previews it through rebuildColorText and
 * repaints only the bar; it is ignored while nothing is selected.
 */
public void ColorPicked(ColorPickerEvent e){
   if(selected == -1)
      return;
   colors[selected] = e.color;
   rebuildColorText();
   repaint(barBounds.x, barBounds.y, barBounds.width, barBounds.height);
}

/**
 * Serializes the entries as a hex color, then ':' and the text or value when there is one, each
 * followed by a comma, the last included. It re-initializes colorInterface with this text so the
 * drawn bar shows the edit; failures are only printed.
 */
private void rebuildColorText(){
   try{
      StringBuffer buff = new StringBuffer();
      for(int i = 0; i < colors.length; i++){
         // Integer.toHexString drops leading zeros, e.g. 0x0000ff is written 'ff', which parseInt
         // reads back as the same color.
         buff.append(Integer.toHexString(colors[i]));
         if(enumMode && textValues[i] != null){
            buff.append(':');
            buff.append(textValues[i]);
         }
         else
            if(!enumMode){
               double value = values[i];
               if(value != Double.NEGATIVE_INFINITY){
                  buff.append(':');
                  buff.append(value);
               }
            }
         buff.append(',');
      }
      colorBarText = buff.toString();
      colorInterface.init(key, colorBarText, null, Color.gray, enumMode);
   }
   catch(Exception e){
      e.printStackTrace();
   }
}

/**
 * Skips the default clear before paint; paint covers the whole dialog from the buffer, so clearing
 * would only flicker.
 */
public void update(Graphics g){
   paint(g);
}

/**
 * Redraws the whole dialog into the buffer and copies it to the screen at the end; the buffer
 * exists only once addNotify has run.
 */
public void paint(Graphics g){
   ibGraphics.setFont(plainFont);
   ibGraphics.setColor(getBackground());
   ibGraphics.fillRect(0, 0, size().width, size().height);
   FontMetrics fm = ibGraphics.getFontMetrics();

   if(enumMode){
      if(selected != -1){
         // Enum entries are laid out in columns of colsphere rows, 14 pixels apart; e.g. with 5
         // rows, entry 7 is row 2 of column 1. hitTestColumn uses the same geometry.
         int colsphere = barBounds.height / fm.getHeight(),
            dx = selected / colsphere, dy = selected % colsphere;
         dx = (dx * (enumColumns + 18 + BORDER)) + barBounds.x - 3;
         dy = (dy * 14) + barBounds.y - 3;
         ibGraphics.setColor(Color.yellow);
         ibGraphics.fillRect(dx, dy, 11 + 7, 9 + 7);
         ibGraphics.setColor(Color.black);
         ibGraphics.drawRect(dx, dy, 11 + 7, 9 + 7);
      }
      colorInterface.drawEnum(ibGraphics, barBounds, true, labels,
         Color.black, enumColumns, false, "n/a");
   }
   else
      colorInterface.drawBar(ibGraphics, barBounds, true, labels,
         Color.black, false, "n/a");

   if(!enumMode){
   //  draw dash line above colors
      int y = barBounds.y - BORDER - 5;
      ibGraphics.setColor(textColor);
      int unitWidth = fm.stringWidth("- ");
      StringBuffer buff = new StringBuffer();
      for(int i = 0, n = (barBounds.width - 25) / unitWidth;
          i < n; i++)
         buff.append("- ");
      ibGraphics.drawString(buff.toString(), barBounds.x, y);

   // draw smallest number of color bar
      String s = Statics.formatNumber(dataMin, 2);
      int sX = fm.stringWidth(s), x = barBounds.x - BORDER;
      Rectangle startRect = new Rectangle(x, y - fm.getAscent(), sX,
         fm.getHeight());
      ibGraphics.setColor(getBackground());
      ibGraphics.fillRect(startRect.x, startRect.y, startRect.width + 1,
         startRect.height + 1);
      ibGraphics.setColor(textColor);
      ibGraphics.drawString(s, x, y);

   // draw largest number of color bar
      s = Statics.formatNumber(dataMax, 2);
      sX = fm.stringWidth(s);
      x = barBounds.x + (barBounds.width - 25 + BORDER) - sX;
      Rectangle endRect = new Rectangle(x, y - fm.getAscent(), sX,
         fm.getHeight());
      ibGraphics.setColor(getBackground());
      ibGraphics.fillRect(endRect.x, endRect.y, endRect.width + 1,
         endRect.height + 1);
      ibGraphics.setColor(textColor);
      ibGraphics.drawString(s, x, y);

      s = "data range";
      sX = fm.stringWidth(s);
      x = (barBounds.x - BORDER) + (barBounds.width - 25 + 2 * BORDER)/2 - sX/2;
      Rectangle middleRect = new Rectangle(x, y - fm.getAscent(), sX,
         fm.getHeight());
      ibGraphics.setColor(getBackground());
      ibGraphics.fillRect(middleRect.x, middleRect.y, middleRect.width + 1,
         middleRect.height + 1);
      ibGraphics.setColor(textColor);
      ibGraphics.drawString(s, x, y);

   // draw indicators for position along color bar
      Graphics gfx = ibGraphics.create(barBounds.x - 9,
         barBounds.y - 11,
         barBounds.width + 20, 11 + barBounds.height);
      gfx.setColor(Color.black);
      Polygon block = null;
      boolean dragCase = false, rightToLeft = false;

      synchronized(positions){
         for(int i = 0; i < positions.length; i++){
            int xFudge = 0;
            // Two entries one pixel apart are drawn as a left half and a right half so they stay
            // distinguishable. The first entry and the last two never start such a pair, and
            // dragCase makes the next entry the right half; mousePressed uses the same rule.
            if(!dragCase && i > 0 && i < positions.length - 2 &&
               positions[i] + 1 == positions[i + 1]){ // face left
               block = i == selected ? selectedLeftPointer : leftPointer;
               xFudge = -1;
               dragCase = true;
            }
            else
               if(dragCase){ // face right
                  block = i == selected ? selectedRightPointer : rightPointer;
                  xFudge = 1;
                  dragCase = false;
               }
               else{ // regular
                  block = i == selected ? selectedPointer : pointer;
               }
            // The polygons are reused across paints, so each is first shifted back until its
            // middle vertex is at x 0; xFudge then moves the halves of a pair one pixel apart.
            block.translate(-block.xpoints[1], 0); // reset
            block.translate(positions[i] + ARROW_HEIGHT + 4 + xFudge, 0);
            if(i == selected)
               gfx.setColor(Color.yellow);
            gfx.fillPolygon(block);
            gfx.setColor(Color.black);
            gfx.drawPolygon(block);
         }
         gfx.dispose();

         // highlight selected number
         if(selected != -1){
            ibGraphics.setFont(font);
            FontMetrics boldFm = ibGraphics.getFontMetrics();
            s = Statics.formatNumber(values[selected], 2);
            sX = boldFm.stringWidth(s);
            x = barBounds.x + positions[selected] - sX/2;
            if(x < barBounds.x - BORDER)
               x = barBounds.x - BORDER;
            else if(x + sX > barBounds.x + barBounds.width - 25 + BORDER)
               x = barBounds.x + barBounds.width - 25 + BORDER - sX;
            Rectangle valueRect = new Rectangle(x - 3, y - fm.getAscent(), sX + 6,
               fm.getHeight());
            ibGraphics.setColor(getBackground());
            ibGraphics.fillRect(valueRect.x, valueRect.y, valueRect.width + 1,
               valueRect.height + 1);
            ibGraphics.setColor(Color.black);
            ibGraphics.drawString(s, x, y);
            ibGraphics.setFont(plainFont);
         }
      }
   }

   ibGraphics.setColor(Color.black);

   // Captions sit just left of each field, vertically centred on it.
   String s = "label: ";
   int x = labelField.getLocation().x - fm.stringWidth(s);
   int y = labelField.getLocation().y + labelField.getSize().height / 2 +
      (fm.getHeight() / 2 - fm.getDescent());
   ibGraphics.drawString(s, x, y);

   s = "value: ";
   x = valueField.getLocation().x - fm.stringWidth(s);
   y = valueField.getLocation().y + valueField.getSize().height / 2 +
      (fm.getHeight() / 2 - fm.getDescent());
   ibGraphics.drawString(s, x, y);
   g.drawImage(buffer, 0, 0, this);
}

/**
 * Formats the first three vertices as 'x,y x,y x,y'; e.g. pointer before any shift gives '-6,4
 * 0,10 6,4'.
 */
private String formatPolygon(Polygon p){
   return p.xpoints[0] + "," + p.ypoints[0] + " " + p.xpoints[1] +
      "," + p.ypoints[1] + " " + p.xpoints[2] + "," + p.ypoints[2];
}

/**
 * Every button closes the dialog after reporting to sae: OK sends the rebuilt text with the
 * labels, Reset sends nulls and Cancel calls cancelEditor.
 */
public void actionPerformed(ActionEvent e){
   String cmd = e.getActionCommand();
   if(cmd.equals("OK")){
      StringBuffer buff = new StringBuffer();
      for(int i = 0; i < colors.length; i++){
         buff.append(Integer.toHexString(colors[i]));
         if(enumMode && textValues[i] != null){
            buff.append(':');
            buff.append(textValues[i]);
         }
         else
            if(!enumMode){
               // Unlike rebuildColorText, the first and last values come from endValues, which
               // layoutPositions copies from values after filling the ends.
               double value = i == 0 ? endValues[0] : values[i];
               if(i == colors.length - 1)
                  value = endValues[1];
               if(value != Double.NEGATIVE_INFINITY){
                  buff.append(':');
                  buff.append(value);
               }
            }
         buff.append(',');
      }
      sae.setColorBar(buff.toString(), labels);
   }
   else
      if(cmd.equals("Cancel"))
         sae.cancelEditor();
      else
         if(cmd.equals("Reset"))
            sae.setColorBar(null, null);
   dispose();
}

/**
 * Closing the window counts as Cancel.
 */
public void windowClosing(WindowEvent e){
   sae.cancelEditor();
   dispose();
}

/**
 * Handles typing in the label and value fields. Programmatic setText calls also raise TextEvents,
 * so each skip flag set before such a call swallows one event, whatever its source.
 */
public void textValueChanged(TextEvent e){
   if(skipValueEvent){
      skipValueEvent = false;
      return;
   }
   else
      if(skipLabelEvent){
         skipLabelEvent = false;
         return;
      }

   // A typed label is stored at the selected index. When the selected half of a pair has no label,
   // it goes to the partner instead, so a pair shares one label.
   if(e.getSource() == labelField){
      String currentLabel = (String) labels.elementAt(selected);
      int ndx = selected;
      if(pendingIndex != -1 && (currentLabel == null || currentLabel.equals("")))
         ndx = pendingIndex;
      String text = ((TextComponent) e.getSource()).getText();
      labels.setElementAt(text, ndx);
   }
   else
      if(e.getSource() == valueField){
         try{
            // mergeLeft and mergeRight tell whether the selected entry is the right or left half
            // of a one-pixel pair, using the same index limits as paint; the partner then takes
            // the same value.
            boolean mergeLeft = selected > 1 &&
                                selected < positions.length - 1 &&
                                positions[selected] - 1 ==
                                   positions[selected - 1],
                    mergeRight = selected > 0 &&
                                 selected < positions.length - 2 &&
                                 positions[selected] + 1 ==
                                    positions[selected + 1];
            // A value that does not parse is reported on System.err before anything is changed.
            double textValue = Double.valueOf(
               ((TextComponent) e.getSource()).getText()).doubleValue();
            values[selected] = textValue;
            if(mergeLeft)
               values[selected - 1] = values[selected];
            else
               if(mergeRight)
                  values[selected + 1] = values[selected];
            // If the new value passed entries on the left, i stops at the last one below it and
            // the entry moves to i + 1; e.g. values 0, 5, 10, 15 with entry 3 set to 7 give i 1
            // and then 0, 5, 7, 10. With mergeLeft the partner already equals the new value, so
            // only a scan past it counts.
            int i = selected - 1;
            while(i >= 0 && values[i] >= values[selected])
               i--;
            if(i < selected - 1 || (mergeLeft && i < selected - 2)) // moving left
               shiftEntries(i, mergeLeft, mergeRight);
            else{
               // Otherwise i stops at the first entry on the right that is above the new value;
               // e.g. values 0, 5, 10, 15 with entry 1 set to 12 give i 3 and then 0, 10, 12, 15.
               i = selected + 1;
               while(i < colors.length && values[i] <= values[selected])
                  i++;
               if(i > selected + 1 || (mergeRight && i > selected + 2)) // moving right
                  shiftEntries(i, mergeLeft, mergeRight);
            }
            // Positions are recomputed from scratch, since the moved value changes the spacing of
            // the whole bar.
            layoutPositions();
            rebuildColorText();
         }
         catch(Exception ex){
            System.err.println("can't parse: " +
               ((TextComponent) e.getSource()).getText());
         }
     }
   repaint();
}

/**
 * Moves the selected value and label, and a merged partner, to the slot next to ndx, and slides
 * the values and labels in between one or two places toward the old slot. Colors are not moved, so
 * each color stays at its index; selected follows the moved entry.
 */
private void shiftEntries(int ndx, boolean mergeLeft, boolean mergeRight){
   double temp = values[selected];
   String s = (String) labels.elementAt(selected), s2 = null;
   int sourceStart, destinationStart, count;

   if(mergeLeft){
      s2 = s;
      s = (String) labels.elementAt(selected - 1);
   }
   else
      if(mergeRight)
         s2 = (String) labels.elementAt(selected + 1);
   // ndx is the last index below the new value, so the entry goes to ndx + 1, and the entries from
   // there up to the selected one shift right.
   if(ndx < selected){ // pos is decreasing
      ndx++;
      sourceStart = ndx;
      destinationStart = sourceStart + ((!mergeLeft && !mergeRight) ? 1 : 2);
      count = mergeLeft ? selected - 1 - sourceStart : selected - sourceStart;
   }
   else{ // pos is increasing
      sourceStart = mergeRight ? selected + 2 : selected + 1;
      destinationStart = sourceStart - ((!mergeLeft && !mergeRight) ? 1 : 2);
      ndx--;
      count = ndx - (mergeRight ? destinationStart + 1 : destinationStart);
   }
   synchronized(positions){
      System.arraycopy(values, sourceStart, values, destinationStart, count);
      // Labels copied one by one must run backwards when the block moves right and forwards when
      // it moves left, so no label is overwritten before it is read; System.arraycopy already
      // handles the overlap for values.
      if(ndx < selected){
         int sourceEnd = sourceStart + (count - 1),
             destinationEnd = destinationStart + (count - 1);
         for(int k = 0; k < count; k++)
            labels.setElementAt(labels.elementAt(sourceEnd--),
                                destinationEnd--);
      }
      else
         for(int k = 0; k < count; k++)
            labels.setElementAt(labels.elementAt(sourceStart++),
                                destinationStart++);

      // The moved value, or both values of a pair, go into the freed slot; s and s2 keep the
      // pair's labels in their left-to-right order.
      values[ndx] = temp;
      if(ndx < selected && (mergeLeft || mergeRight)){
         values[ndx + 1] = temp;
         labels.setElementAt(s, ndx);
         labels.setElementAt(s2, ndx + 1);
         selected = mergeLeft ? ndx + 1 : ndx;
      }
      else
         if(ndx > selected && (mergeLeft || mergeRight)){
            values[ndx - 1] = temp;
            labels.setElementAt(s2, ndx);
            labels.setElementAt(s, ndx - 1);
            selected = mergeLeft ? ndx : ndx - 1;
         }
         else{
            labels.setElementAt(s, ndx);
            selected = ndx;
         }
   }
}

public void mouseClicked(MouseEvent e){}
public void mouseEntered(MouseEvent e){}
public void mouseExited(MouseEvent e){}
public void mouseMoved(MouseEvent e){}
public void mouseReleased(MouseEvent e){
   dragging = false;
}

/**
 * Moves enumRegion onto the cell of entry tot in the enum grid (column tot / colsphere, row tot %
 * colsphere, 14 pixels per row) and tests the point.
 */
private boolean hitTestColumn(int tot, int colsphere, int unitX, Point p){
   int dx = tot / colsphere, dy = tot % colsphere;
   enumRegion.x = barBounds.x + (dx * unitX);
   enumRegion.y = barBounds.y + dy * 14;
   return enumRegion.contains(p);
}

/**
 * Selects the entry under the press and loads its color, value and label into the picker and
 * fields. A press that hits nothing keeps the previous selection, and in enum mode the last
 * matching cell wins.
 */
public void mousePressed(MouseEvent e){
   boolean lastWasLeft = false;
   if(!enumMode){
      Rectangle currentRegion = null;
      // Same pair rule as paint. Each half of a pair gets the 7-pixel region on its own side of
      // the position, a lone pointer gets the 13-pixel enumRegion starting 5 pixels left, and
      // pendingIndex remembers the pair partner for label edits.
      for(int i = 0; i < positions.length; i++){
         if(!lastWasLeft && i > 0 && i < positions.length - 2 &&
            positions[i] + 1 == positions[i + 1]){ // face left
            lastWasLeft = true;
            pendingIndex = i + 1;
            currentRegion = region;
            // translate is relative, so the shared rectangle is first moved back to x 0.
            currentRegion.translate(-currentRegion.x, 0); // reset
            currentRegion.translate(positions[i] + barBounds.x - ARROW_HEIGHT, 0);
         }
         else
            if(lastWasLeft){ // face right
               lastWasLeft = false;
               pendingIndex = i - 1;
               currentRegion = region;
               currentRegion.translate(-currentRegion.x, 0); // reset
               currentRegion.translate(positions[i] + barBounds.x + 1, 0);
            }
            else{ // regular
               pendingIndex = -1;
               currentRegion = enumRegion;
               currentRegion.translate(-currentRegion.x, 0); // reset
               currentRegion.translate(positions[i] + barBounds.x - 5, 0);
            }
         if(currentRegion.contains(e.getPoint())){
            selected = i;
            dragging = true;
            break;
         }
      }
   }
   else{
      FontMetrics fm = ibGraphics.getFontMetrics();
      int colsphere = barBounds.height / fm.getHeight(), unitX =
         enumColumns + 18 + BORDER;
      for(int i = 0; i < colors.length; i++){
         if(hitTestColumn(i, colsphere, unitX, e.getPoint()))
            selected = i;
      }
   }

   // The skip flags are set before each setText so that textValueChanged ignores the events these
   // calls cause.
   if(selected != -1){
      colorPicker.setColor(colors[selected]);
      if(editLevel > 1)
         valueField.setEnabled(!enumMode);
      skipValueEvent = true;
      valueField.setText(enumMode ? textValues[selected] :
         "" + values[selected]);
      if(editLevel > 2)
         labelField.setEnabled(true);
      String currentLabel = (String) labels.elementAt(selected);
      // A pair half without a label shows its partner's label.
      if(pendingIndex != -1 && (currentLabel == null || currentLabel.equals("")))
         currentLabel = (String) labels.elementAt(pendingIndex);
      skipLabelEvent = true;
      labelField.setText(currentLabel == null ? "" : currentLabel);
   }
   repaint();
}

/**
 * Drags an inner pointer of a numeric bar along it; the first and last entries are fixed, and a
 * press must have hit a pointer first.
 */
public void mouseDragged(MouseEvent e){
   if(editLevel >= 2 && selected != -1 && selected != 0 &&
      selected != colors.length - 1 &&
      dragging && !enumMode){
      boolean mergeLeft =
                 selected > 1 && selected < positions.length-1 &&
                 positions[selected] - 1 ==
                    positions[selected - 1],
              mergeRight =
                 selected > 0 && selected < positions.length - 2 &&
                 positions[selected] + 1 ==
                    positions[selected + 1];
      double newPosition;
      // The pointer keeps 12 pixels (2 * ARROW_HEIGHT) from its neighbours, or from the entry
      // beyond its partner when it is half of a pair, so a drag never reorders entries.
      int WIDTH = barBounds.width - 27,
          floor = mergeLeft ? positions[selected - 2] + 2*ARROW_HEIGHT :
                              positions[selected - 1] + 2*ARROW_HEIGHT,
          ceiling = mergeRight ? positions[selected + 2] - 2*ARROW_HEIGHT :
                                 positions[selected + 1] - 2*ARROW_HEIGHT;
      // The minus 1 matches paint, which draws a tip at barBounds.x + positions + 1.
      newPosition = e.getX() - barBounds.x - 1;
      if(newPosition < floor)
         newPosition = floor;
      else
         if(newPosition > ceiling)
            newPosition = ceiling;
      synchronized(positions){
         double newValue;
         // Pixels map linearly onto the range between the first and last values; e.g. WIDTH 200
         // from 0 to 100 makes pixel 50 worth 25. Because layoutPositions spaces entries unevenly,
         // this can still reach a neighbour's value, and the position is then stepped back one
         // pixel.
         newValue = (newPosition / (barBounds.width - 27)) *
                    (values[colors.length - 1] - values[0]) + values[0];
         if((!mergeRight && newValue >= values[selected + 1]) ||
            (mergeRight && newValue >= values[selected + 2])){
            newPosition--;
         }
         else
            if((!mergeLeft && newValue <= values[selected - 1])
               || (mergeLeft && newValue <= values[selected - 2])){
               newPosition++;
            }
         positions[selected] = (int) newPosition;
         values[selected] = newPosition /
                            (barBounds.width - 27) *
                            (values[colors.length - 1] - values[0]) +
                            values[0];
      // keep a merged neighbour with the selected entry
         if(mergeLeft){
            positions[selected - 1] = positions[selected] - 1;
            values[selected - 1] = values[selected];
         }
         else
            if(mergeRight){
               positions[selected + 1] = positions[selected] + 1;
               values[selected + 1] = values[selected];
            }
      }
      // The dragged value is shown without re-triggering textValueChanged, and the bar preview is
      // rebuilt; layoutPositions is not run, so the pointer stays where it was dragged.
      if(editLevel > 1)
         valueField.setEnabled(true);
      skipValueEvent = true;
      valueField.setText(values[selected] + "");
      rebuildColorText();
      repaint();
   }
}
}
