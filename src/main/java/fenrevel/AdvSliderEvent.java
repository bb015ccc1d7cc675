/*
 * Carries an AdvSlider's new left and right values to AdvSliderListeners, flagged while a drag is
 * still going on.
 */
package fenrevel;

import java.awt.AWTEvent;

public class AdvSliderEvent extends AWTEvent {
  public double leftValue, rightValue;
  public boolean isAdjusting;	// true while the handles are being dragged

  public AdvSliderEvent(AdvSlider slider, double left, double right, boolean moving) {
    // An ID past AWT's reserved range keeps it apart from AWT's own event IDs.
    super(slider, RESERVED_ID_MAX + 1);
    leftValue = left;
    rightValue = right;
    isAdjusting = moving;
  }
}
