/*
 * Callback interface through which an AdvSlider reports its AdvSliderEvents.
 */
package fenrevel;

import java.util.EventListener;

public interface AdvSliderListener extends EventListener {

  public void AdvSliderChanged(AdvSliderEvent e);

}
