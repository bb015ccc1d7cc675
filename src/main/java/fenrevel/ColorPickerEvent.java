/*
 * Carries a picked color from a ColorPicker as a 24-bit RGB value, with event id 256.
 */
package fenrevel;

import java.awt.AWTEvent;

public class ColorPickerEvent extends AWTEvent {
  public int color;

  public ColorPickerEvent(ColorPicker cp, int c) {
    super(cp, 1 << 8);
    color = c;
  }
}
