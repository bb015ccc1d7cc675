/*
 * Receives the ColorPickerEvent a ColorPicker sends on each drag and mouse release.
 */
package fenrevel;

import java.util.EventListener;

public interface ColorPickerListener extends EventListener {

  public void ColorPicked(ColorPickerEvent cpe);

}
