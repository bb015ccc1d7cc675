/*
 * An AWT canvas for choosing a color in HSB space: a 64 by 16 grid sets hue across and saturation
 * down, and a vertical strip to its right sets brightness. A mouse press picks which region is
 * being dragged. Drags and releases turn the pointer position into hue, saturation and brightness
 * through updateFromPoint, then send the resulting 24-bit RGB value to every registered listener.
 * Drawing goes through an offscreen image created in addNotify, so the canvas must have a peer
 * before it paints.
 */
package fenrevel;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public class ColorPicker extends Canvas {

  Color color;

  int marginX;
  int marginY;
  int cellWidth;
  int cellHeight;
  /**
   * Grid divisions; with 3x6-pixel cells the hue area is 192x96 pixels.
   */
  int hueSteps;
  int saturationSteps;
  /**
   * Pixel position of the hue and saturation marker; updateFromPoint reads it back while the
   * brightness strip is dragged.
   */
  int markerX;
  int markerY;
  /**
   * Pixel row for brightness; updateFromPoint reads it back while the grid is dragged.
   */
  int brightnessMarkerY;

  int sliderX;
  int sliderY;
  int sliderWidth;
  int sliderHeight;

  int hueAreaX;
  int hueAreaY;
  int hueAreaWidth;
  int hueAreaHeight;

  /**
   * Current color, each component from 0 to 1; after updateFromPoint, hue is at most 0.999 and
   * saturation at most 0.995.
   */
  double hue;
  double saturation;
  double brightness;

  int[] triangleXs;
  int[] triangleYs;


  Image offscreenImage;
  Graphics offscreenGraphics;

  boolean draggingHueArea = false;
  boolean draggingSlider = false;
  FastVector listeners = new FastVector(10, 10);

  /**
   * Static, so all instances share one buffer size, which each constructor rewrites with the same
   * values.
   */
  static int totalWidth;
  static int totalHeight;

  public ColorPicker() {
    triangleXs = new int[4];
    triangleYs = new int[4];
    marginY = 10;
    marginX = 10;
    cellWidth = 3;
    cellHeight = 6;
    hueSteps = 64;
    saturationSteps = 16;


    hue = 0.0;
    saturation = 0.0;
    brightness = 1.0;

    // With margins of 10, the strip starts at x 212 and is 20 by 96, giving a 242 by 116 canvas.
    sliderX = marginX + hueSteps * cellWidth + marginX;
    sliderWidth = marginX * 2;
    sliderY = marginY;
    sliderHeight = saturationSteps * cellHeight;
    brightnessMarkerY = sliderY + sliderHeight;


    markerX = hueAreaX = marginX;
    markerY = hueAreaY = marginY;
    hueAreaWidth = hueSteps * cellWidth;
    hueAreaHeight = saturationSteps * cellHeight;

    totalWidth = sliderX + sliderWidth + marginX;
    totalHeight = sliderY + sliderHeight + marginY;


  }

  public void addNotify() {
    super.addNotify();
    // The buffer needs the native peer that super.addNotify creates, and paint draws into it.
    offscreenImage = createImage(totalWidth, totalHeight);
    offscreenGraphics = offscreenImage.getGraphics();
  }

  public void addColorPickerListener(ColorPickerListener listener) {
    listeners.addElement(listener);
  }

  public void removeColorPickerListener(ColorPickerListener listener) {
    listeners.removeElement(listener);
  }

  public void setColor(int rgb) {
    float[] hsb;
    // Reads red as rgb >> 16, so the value must have its top byte clear, like the masked value
    // notifyListeners sends.
    hsb = Color.RGBtoHSB(rgb >> 16, (rgb >> 8) & 255, rgb & 255, null);
    hue = (double) hsb[0];
    saturation = (double) hsb[1];
    brightness = (double) hsb[2];
    // The markers move to match the new color, so a later drag of one region keeps the other
    // region's setting.
    markerX = (int) (hue * hueAreaWidth + hueAreaX);
    markerY = (int) (saturation * hueAreaHeight + hueAreaY);
    brightnessMarkerY = (int) (brightness * sliderHeight + sliderY);
    repaint();
  }

  public void paint(Graphics g) {
    int cellX, cellY;
    int currentRGB;
    offscreenGraphics.setColor(getBackground());
    offscreenGraphics.fillRect(0, 0, totalWidth, totalHeight);
    for (int i = 0; i < hueSteps; i++) {
      for (int j = 0; j < saturationSteps; j++) {
        cellX = i * cellWidth + marginX;
        cellY = j * cellHeight + marginY;
        // Each cell shows its hue and saturation at the current brightness, so a brightness change
        // needs a full repaint.
        currentRGB = Color.HSBtoRGB((float) (((double) i) / hueSteps),
                (float) (((double) j) / saturationSteps),
                (float) (brightness));
        offscreenGraphics.setColor(new Color(currentRGB));
        offscreenGraphics.fillRect(cellX, cellY, cellWidth, cellHeight);
      }
    }
    offscreenGraphics.setColor(Color.lightGray);

    offscreenGraphics.draw3DRect(sliderX - 1, sliderY - 1, sliderWidth + 1, sliderHeight + 1, true);
    offscreenGraphics.draw3DRect(hueAreaX - 1, hueAreaY - 1, hueAreaWidth + 1, hueAreaHeight + 1, true);
    paintAns(offscreenGraphics);
    g.drawImage(offscreenImage, 0, 0, this);
  }

  /**
   * Draws the parts that depend on the current color: the brightness strip in 16 bands at the
   * current hue and saturation, the square marker, and the triangle pointer. Each is placed from
   * hue, saturation and brightness rather than from the stored marker fields.
   */
  public void paintAns(Graphics g) {
    int cx, cy;
    int i;
    int currentRGB;
    for (i = 0; i < saturationSteps; i++) {
      cx = hueSteps * cellWidth + marginX + marginX;
      cy = i * cellHeight + marginY;
      currentRGB = Color.HSBtoRGB((float) hue, (float) saturation,
              (float) (((double) i) / saturationSteps));
      g.setColor(new Color(currentRGB));
      g.fillRect(cx, cy, marginX * 2, cellHeight);
    }
    cx = (int) (hue * cellWidth * hueSteps) + marginX;
    cy = (int) (saturation * cellHeight * saturationSteps) + marginY;
    g.setColor(Color.yellow);
    g.drawRect(cx - 2, cy - 2, 4, 4);
    g.setColor(Color.blue);
    g.drawRect(cx - 3, cy - 3, 6, 6);

    triangleXs[0] = triangleXs[3] = hueSteps * cellWidth + marginX * 3;
    // The triangle's tip sits at the strip's right edge on the brightness row; the fourth point
    // repeats the first to close the outline.
    triangleYs[0] = triangleYs[3] = (int) (brightness * saturationSteps * cellHeight) + marginY;
    triangleXs[1] = triangleXs[2] = triangleXs[0] + 5;
    triangleYs[1] = triangleYs[0] + 5;
    triangleYs[2] = triangleYs[0] - 5;

    g.setColor(Color.yellow);
    g.fillPolygon(triangleXs, triangleYs, 3);
    g.setColor(Color.blue);
    g.drawPolygon(triangleXs, triangleYs, 4);
  }

  /**
   * Applies the final position as mouseDrag does, then ends the drag and notifies listeners even
   * if no region was being dragged.
   */
  public boolean mouseUp(Event evt, int x, int y) {
    int[] updatedPoint = new int[2];
    updatedPoint[0] = x;
    updatedPoint[1] = y;

    updateFromPoint(updatedPoint);
    if (draggingSlider) {
      repaint();
      // Storing the clipped row lets a later grid drag reuse this brightness.
      brightnessMarkerY = updatedPoint[1];
    } else if (draggingHueArea) {
      repaint(markerX - 5, markerY - 5, 10, 10);
      markerX = updatedPoint[0];
      markerY = updatedPoint[1];
      repaint(sliderX, sliderY, sliderWidth, sliderHeight);
    }
    draggingHueArea = false;
    draggingSlider = false;
    notifyListeners();
    return true;
  }

  public boolean mouseDown(Event evt, int x, int y) {
    // Hit areas extend one pixel beyond each region.
    int m = 1;
    // note <= and >=, because a left border pixel also counts
    if (x >= sliderX - m && x <= sliderX + sliderWidth + m && y >= sliderY - m && y <= sliderY + sliderHeight + m) {
      // start dragging the brightness slider
      draggingSlider = true;
      draggingHueArea = false;

    } else if (x >= hueAreaX - m && x <= hueAreaX + hueAreaWidth + m && y >= hueAreaY - m && y <= hueAreaY + hueAreaHeight + m) {

      // drag the hue area
      draggingHueArea = true;
      draggingSlider = false;
    } else {
      draggingSlider = false;
      draggingHueArea = false;
    }


    return true;
  }

  /**
   * Only the hue-area branch moves the stored marker; a strip drag leaves brightnessMarkerY alone
   * until mouseUp, since updateFromPoint takes brightness straight from the pointer.
   */
  public boolean mouseDrag(Event evt, int x, int y) {
    int[] updatedPoint = new int[2];
    updatedPoint[0] = x;
    updatedPoint[1] = y;
    updateFromPoint(updatedPoint);
    if (draggingSlider) {
      repaint();
    } else if (draggingHueArea) {
      repaint(markerX - 5, markerY - 5, 10, 10); // delete old marker
      markerX = updatedPoint[0];      // draw marker at new point
      markerY = updatedPoint[1];
      repaint(sliderX, sliderY, sliderWidth, sliderHeight); // repaint the brightness slider

    }
    notifyListeners();

    return true;
  }

  private void notifyListeners() {
    int rgb = Color.HSBtoRGB((float) hue, (float) saturation, (float) brightness) & 16777215; // mask off 0xff000000 (alpha)
    ColorPickerEvent cpe = new ColorPickerEvent(this, rgb);
    for (int i = 0; i < listeners.size(); i++) {

      ((ColorPickerListener) listeners.elementAt(i)).ColorPicked(cpe);
    }
  }

  /**
   * Skips AWT's default background clear, since paint fills the whole buffer before copying it.
   */
  public void update(Graphics g) {
    paint(g);
  }


  /**
   * Clips the coordinates in place, which callers then store as marker positions, and recomputes
   * all three components. The dragged region supplies its own values and the other comes from its
   * stored marker. E.g. on the strip, y 58 gives brightness (58 - 10) / 96 = 0.5; y 200 clips to
   * 107, giving 97/96, which is clamped to 1.
   */
  private void updateFromPoint(int[] inputCoords) {
    int m = 1; // the point may exceed the borders by this much (means brightness is clipped for y)
    if (draggingSlider) {

      // keep only relevant coordinate, clip it to region bounds
      if (inputCoords[1] < sliderY - m) inputCoords[1] = sliderY - m;
      else if (inputCoords[1] > sliderY + sliderHeight + m) inputCoords[1] = sliderY + sliderHeight + m;
      brightness = (double) (inputCoords[1] - sliderY) / sliderHeight;
      hue = (double) (markerX - hueAreaX) / hueAreaWidth;
      saturation = (double) (markerY - hueAreaY) / hueAreaHeight;
    } else if (draggingHueArea) {
      // On the grid, x gives hue and y gives saturation, e.g. x 106 gives hue (106 - 10) / 192 =
      // 0.5.
      if (inputCoords[0] < hueAreaX - m) {
        inputCoords[0] = hueAreaX - m;
      } else if (inputCoords[0] > hueAreaX + hueAreaWidth + m) {
        inputCoords[0] = hueAreaX + hueAreaWidth + m;
      }
      if (inputCoords[1] < hueAreaY - m) {
        inputCoords[1] = hueAreaY - m;
      } else if (inputCoords[1] > hueAreaY + hueAreaHeight + m) {
        inputCoords[1] = hueAreaY + hueAreaHeight + m;
      }

      brightness = (double) (brightnessMarkerY - sliderY) / sliderHeight;
      hue = (double) (inputCoords[0] - hueAreaX) / hueAreaWidth;
      saturation = (double) (inputCoords[1] - hueAreaY) / hueAreaHeight;
    }


    // clamp brightness to [0,1], keep hue and saturation just below 1
    if (brightness < 0) {
      brightness = 0;
    }
    if (brightness > 1) {
      brightness = 1;
    }
    if (hue < 0) {
      hue = 0;
    }
    // A hue of 1 is the same as 0, so hue is held just below it.
    if (hue > .999) {
      hue = .999;
    }
    if (saturation < 0) {
      saturation = 0;
    }
    if (saturation > .995) {
      saturation = .995;
    }
  }

}
