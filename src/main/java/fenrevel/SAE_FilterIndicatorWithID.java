/*
 * Builds one filter or indicator control for a SupportApplet from a pipe-separated definition
 * string and publishes the resulting filters through the PostOffice. parseSpec splits the
 * definition, and parseFilterList and parseFilterSpec turn each option into a DataSpec stored in
 * specTable under its option text. The constructor then creates the AWT control and a companion
 * checkbox. User events in action, keyUp and mouseUp rebuild BasicFilter arrays through
 * getFilterObject and getFilter, then post a FilterMessage or a SetIndicatorMessage. getState and
 * setState save and restore the selection, preferring option ids over display text, while
 * auto-enumerated lists are filled later from the data interface's enumerations.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.NotifyMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

/**
 * Each instance owns one primary control (control2) plus one checkbox whose checked state decides
 * whether a filter or a null filter is posted.
 */
public class SAE_FilterIndicatorWithID extends SAE_FilterIndicator {

  /**
   * Set by parseSpec to 536870912 for indicators and 268435456 for filters; postMessage and
   * getFilterObject branch on these two values and do nothing for any other.
   */
  int kind;
  /**
   * subscribesTo requires every bit of this mask to be present in a message, and only for
   * auto-enumerated controls.
   */
  int subscriptionMask2 = 67108866;
  /**
   * One of the FILTER_ constants, chosen from the second definition token.
   */
  int controlType2;
  SupportApplet applet2 = null;
  HCDataInterface dataInterface2 = null;
  Component control2 = null;
  Checkbox checkBox;
  /**
   * Maps each option's display text to its DataSpec; an auto-enumerated control holds only the
   * single key AUTO_ENUM_LIST.
   */
  FastHashtable specTable;
  /**
   * Option display texts in definition order, or the attribute's enumeration values when
   * auto-enumeration is on.
   */
  FastVector itemNames = new FastVector(15,10);
  FastVector extraItems = new FastVector(15,10);
  /**
   * Indicator images, appended in the same order as itemNames during parsing so getImage can pair
   * them by index; a failed load appends null.
   */
  FastVector images2 = new FastVector(15,10);
  /**
   * Raw default token from the definition; may be NODATA.
   */
  String selectedDefault;
  Color color2;
  String groupName2;
  /**
   * Group part of the filter group token; any text after its dot goes to filterProperty.
   */
  String filterGroup2;
  String filterProperty = null;
  /**
   * OR or AND for multi-select lists, otherwise left null.
   */
  String combineOperator = null;
  boolean isIndicator2;
    boolean checkedByDefault = true;
  boolean multiSelect2 = false;
  boolean autoEnumEnabled = false;
  int indicatorLocation2;
  /**
   * Turned off for TEXT controls and auto-enumerated lists, whose option specs carry no id token.
   */
  private boolean optionIdsEnabled = true;

  /**
   * Rectangle of the primary control.
   */
  Rectangle mainBounds = null;
  /**
   * Separate checkbox rectangle when the size spec gives two rectangles; null means the checkbox
   * uses mainBounds.
   */
  Rectangle checkBounds = null;
  /**
   * Clickable area tested by mouseIn.
   */
  Rectangle hitBounds = null;
  Rectangle imageBounds2 = null;
  /**
   * Last trimmed text posted by keyUp, so key releases that leave the text unchanged post nothing.
   */
  String lastKeyText = ""; 

  /**
   * Initial TextField text, taken from selectedDefault unless it is NODATA.
   */
  String textDefault = ""; 

  public final static int FILTER_STATIC = 1;
  public final static int FILTER_COMBO = 2;
  public final static int FILTER_TEXT = 3;
  public final static int FILTER_LIST = 4;
  public final static int FILTER_ADVCOMBO = 5;

  /**
   * Leaves every field at its default; no control or checkbox is created.
   */
  protected SAE_FilterIndicatorWithID() {
  }


  public SAE_FilterIndicatorWithID(SupportApplet applet, MediaTracker tracker, String paramName, 
                                   String spec, boolean isIndicator) {
    super();

    // With a null applet or spec the object is left with no control and a null checkBox.
    if (applet == null || spec == null) return;

    dataInterface2 = applet.getHCDataInterface();
    controlId = getSAEid();
    this.paramName = paramName;
    this.applet2 = applet;
    this.isIndicator2 = isIndicator;

    // Parsing must run before any control is built, since it sets controlType2, the bounds,
    // itemNames and the defaults that the add*Control calls read.
    String err = parseSpec(applet,tracker,spec);

    // On a bad definition only an error line is printed; the element still exists but has no
    // control or checkbox.
    if (err != null) {
      System.err.println("ERROR: SupportApplet: "+paramName+": "+err);
      return;
    }


    if (controlType2 == FILTER_COMBO) {
      control2 = addComboControl(applet,itemNames,selectedDefault,mainBounds,autoEnumEnabled);
    }
    else if (controlType2 == FILTER_ADVCOMBO) {
      control2 = addAdvComboControl(applet,itemNames,selectedDefault,mainBounds,autoEnumEnabled);
    }
    else if (controlType2 == FILTER_LIST) {
      control2 = addListControl(applet,itemNames,selectedDefault,mainBounds,multiSelect2);
    }
    else if (controlType2 == FILTER_TEXT) {
      control2 = addTextFieldControl(applet,textDefault,mainBounds);
    }
    else if (controlType2 == FILTER_STATIC) {
      // STATIC has no visible control; a zero-size Label placed at mainBounds keeps control2
      // non-null.
      control2 = new Label();
      control2.setBounds(mainBounds.x,mainBounds.y,0,0);
    }
    CheckboxGroup cbGroup = null;
    
    // Definitions whose names share the same suffix after a dot share one CheckboxGroup, stored in
    // applet.settings under that suffix and created by the first element that asks; names size.a
    // and colour.a both join group a.
    if (groupName2 != null) {
      cbGroup = (CheckboxGroup)applet.settings.get(groupName2);
      if (cbGroup == null) {
        cbGroup = new CheckboxGroup();
        applet.settings.put(groupName2,cbGroup);
      }
    }
    
    // Without separate checkBounds the checkbox goes at mainBounds and is given control2; with
    // them it gets its own rectangle and no control.
    checkBox = addCheckControl(applet,color2,checkedByDefault,(checkBounds == null ? mainBounds : checkBounds),(checkBounds == null ? control2 : null),cbGroup);

    // A checked fixed-option element posts its filter at once; auto-enumerated controls wait,
    // since their items arrive later in receivePOmessage, which posts the first filter itself.
    if (!autoEnumEnabled && checkBox.getState()) {
      action(applet,checkBox,null); 
    }

  }


  
  /**
   * Returns a snapshot with keys param, checkstate, value and, when option ids are on, option_id
   * holding the DataSpec.defaultValue (the id token) of the selection; a COMBO showing Low,
   * defined as Low,L1,LT,T,price,10, yields value Low and option_id L1.
   */
  public FastHashtable getState() {

    FastHashtable state = new FastHashtable(7);

    // generateControls names elements indicatorN and filterN in lower case, so the lowercased name
    // still equals paramName when setState compares them.
    state.put("param",paramName.toLowerCase());
    state.put("checkstate",(checkBox.getState()?"true":"false"));

    switch (controlType2) {
      case FILTER_COMBO:
        state.put("value",((Choice)control2).getSelectedItem());
        if (optionIdsEnabled) {
          String selectedItem = ((Choice)control2).getSelectedItem();
          state.put("option_id",((DataSpec)specTable.get(selectedItem)).defaultValue);
        }
        break;
      case FILTER_ADVCOMBO:
        state.put("value",((AdvChoice)control2).getSelectedItem());
        if (optionIdsEnabled) {
          String selectedItem = ((AdvChoice)control2).getSelectedItem();
          state.put("option_id",((DataSpec)specTable.get(selectedItem)).defaultValue);
        }
        break;
      case FILTER_LIST:
        // Multi-select lists store a String array as the value, plus a parallel array of ids when
        // anything is selected.
        if (((List)control2).isMultipleMode()) {
          String selectedItems[] = ((List)control2).getSelectedItems();
          state.put("value",selectedItems);
          if (optionIdsEnabled && selectedItems.length != 0) {
            String[] selectedItemIds = new String[selectedItems.length];
            for (int i = 0; i < selectedItems.length; i++) {
              selectedItemIds[i] = ((DataSpec)specTable.get(selectedItems[i])).defaultValue;
            }
            state.put("option_id", selectedItemIds);            
          }
        }
        else {	
          state.put("value",((List)control2).getSelectedItem());
        }
        // AWT List.getSelectedItem returns null when no item or several items are selected, hence
        // the null check before the single-id lookup.
        if (optionIdsEnabled) {
          String selectedItem = ((List)control2).getSelectedItem();
          if (selectedItem != null) {
            state.put("option_id",((DataSpec)specTable.get(selectedItem)).defaultValue);
          }
        }
        break;
      case FILTER_TEXT:

        // The trimmed text itself is the saved value; parseSpec disables option ids for TEXT.
        state.put("value",((TextField)control2).getText().trim());
        if (optionIdsEnabled) { 
          String TextValue = ((TextField)control2).getText().trim();
          DataSpec data = (DataSpec)specTable.get(TextValue);
          state.put("option_id",""); // "no data"
        }
        break;
    }

    return state;

  }


  /**
   * Restores a snapshot made by getState, returning null on success or an error message; when
   * param differs from paramName, Not Found is returned and nothing is touched.
   */
  public String setState(FastHashtable state) {

    String param = (String)state.get("param");
    String errString = null;

    if (!paramName.equals(param)) return "Not Found";

    try {
      
      String value;

      value = (String)state.get("checkstate");
      // A missing checkstate throws here and is reported through the catch block.
      checkBox.setState(value.equals("true"));
      Object valObject = state.get("value"); // use this for getting all the values
      Object ValObject = null;
      Object ValidObject = state.get("option_id");

      // if there is an option_id, do lookup to find value (NOTE that FILTER_LIST can have arrays of values)
      if (optionIdsEnabled && ValidObject != null) {
        if (controlType2 != FILTER_LIST) {
          // The scan stops at the first match; if no spec has the id, ValObject stays null and the
          // saved value text is used.
          Enumeration specEnumeration = specTable.keys();
          boolean optionIdMatchFound = false;
          while (!optionIdMatchFound && specEnumeration.hasMoreElements()) {
            
            Object optionValue = specEnumeration.nextElement();

          DataSpec tempDataSpec = (DataSpec)specTable.get(optionValue);

          if (((String)ValidObject).equals(tempDataSpec.defaultValue)) {
            optionIdMatchFound = true;
            ValObject = optionValue;
            }
          }
        }
        else if (controlType2 == FILTER_LIST) { // handle a FILTER_LIST
          // A single id string is wrapped in an array so one loop handles both forms.
          String[] validValueIds = (ValidObject instanceof String) ? new String[] {(String)ValidObject} : (String[])ValidObject;
          String[] validValues = new String[validValueIds.length];
          Enumeration specEnumeration = specTable.keys();
          boolean allOptionIdsMatchFound = false;
          int validValueIndex = 0;
         
          // Each spec key is compared with every requested id; only when the match count reaches
          // the number of ids does the name array replace value. Ids L1 and H1 both found give
          // names Low and High; if H1 is missing the saved value array is used instead.
          while (!allOptionIdsMatchFound && specEnumeration.hasMoreElements()) {
            String optionValue = (String)specEnumeration.nextElement();
            DataSpec tempDataSpec = (DataSpec)specTable.get(optionValue);
            
            for (int i = 0; i < validValueIds.length; i++) {
              if (validValueIds[i].equals(tempDataSpec.defaultValue)) {
                validValues[validValueIndex] = optionValue;
                validValueIndex+=1;
                break;
              }
            }
            
            if (validValueIndex == validValueIds.length) {
              allOptionIdsMatchFound = true;
              ValObject = validValues;
            }
          }
        }
      if (ValObject != null) {
       valObject = ValObject;
      }
      }
      

      switch (controlType2) {
        case FILTER_COMBO:
          ((Choice)control2).select((String)valObject);
          // Choice.select ignores a text that is not in the list, so reading the selection back
          // detects a missing item and throws into the error path.
          if (!((String)valObject).equals(((Choice)control2).getSelectedItem())) throw(new Exception());
          break;
        case FILTER_ADVCOMBO:
          ((AdvChoice)control2).select((String)valObject);
          // Same read-back check for AdvChoice.
          if (!((String)valObject).equals(((AdvChoice)control2).getSelectedItem())) throw(new Exception());
          break;
        case FILTER_LIST:
          String[] stringArray;
          // Clears earlier selections so only the restored items end up selected; a null value
          // leaves the list empty.
          deselectAll((List)control2);
	  if (valObject != null) {
            if (valObject instanceof String) {
              stringArray = new String[1];
              stringArray[0] = (String)valObject;
            }
            else {
              stringArray = (String[])valObject;
            }
            int numItems = ((List)control2).getItemCount();
            // Items are matched by exact text, taking the first matching item per requested name.
            for (int i = 0; i < stringArray.length; i++) {
              for (int j = 0; j < numItems; j++) {
                if (((List)control2).getItem(j).equals(stringArray[i])) {
                  ((List)control2).select(j);
                  break;
                }
              }
            }
            // Fewer selected indexes than requested names means some name matched no item.
            if (((List)control2).getSelectedIndexes().length != stringArray.length) {
              errString = "couldn't find all items";
            }
	  }
          break;
        case FILTER_TEXT:
          ((TextField)control2).setText((String)valObject);
          break;
      }

      // Reposts from the restored checkbox state: the current filter if checked, a null filter
      // otherwise.
      action(applet2,checkBox,null);

      return null;
      
    }
    catch (Exception ex) {

      // The message names the element by labelText when set, else by the param that was passed in.
      String errStart = "Unable to set state for "+(isIndicator2?"indicator ":"filter ");
      String errEnd = (labelText == null ? param : labelText);
      if (errString == null) {
          return errStart+"'"+errEnd+"'";
      } else {
          return errStart+"'"+errEnd+"': "+errString;
      }
    }

  }



  /**
   * Reads applet parameters indicator1, indicator2 and onward until parseVersion returns null,
   * then filter1, filter2 likewise, so numbering must be contiguous: with indicator1 and
   * indicator3 defined, indicator3 is never read. Indicators precede filters in the result, which
   * is an empty array rather than null when none exist.
   */
  public static SupportAppletElement[] generateControls(SupportApplet applet, Object pVersion, MediaTracker tracker) {

    FastVector intro = new FastVector(5,5);

    String spec = null;
    int i = 1;
    do {
      spec = FieldApplet.parseVersion((int[])pVersion,4.0,"indicator"+i,null,applet);
      if (spec != null) {
        intro.addElement(new SAE_FilterIndicatorWithID(applet,tracker,"indicator"+i,spec,true));
        i++;
      }
    }
    while (spec != null);

    i = 1;
    do {
      spec = FieldApplet.parseVersion((int[])pVersion,4.0,"filter"+i,null,applet);

          if (spec != null) {
            intro.addElement(new SAE_FilterIndicatorWithID(applet,tracker,"filter"+i,spec,false));
            i++;
          }
      }
      while (spec != null);

    SupportAppletElement[] elements = new SupportAppletElement[0];
    if (intro.size() > 0) {
      elements = new SupportAppletElement[intro.size()];
      intro.copyInto(elements);
    }

    return elements;

  }


  public boolean subscribesTo(int message) {

    // Fixed-option elements never subscribe; auto-enumerated ones need every bit of the mask in
    // the message.
    return (autoEnumEnabled && (message & subscriptionMask2) == subscriptionMask2);

  }


  public int getSubscriptions() {

    return subscriptionMask2;

  }


  /**
   * Reloads an auto-enumerated control's items. With non-empty ontology restrictions the
   * restricted enumeration goes into a fresh vector and itemNames keeps the full list; otherwise
   * itemNames is refilled from the full enumeration. With resetIndicator false the checkbox is
   * cleared and the four-argument updateListValues used; with true the five-argument form gets a
   * null selection.
   */
  public void updateDynamicEnumOptions(HashMap pOntologyRestrictions, boolean resetIndicator) {

    if (!autoEnumEnabled) return;

    DataSpec tempSpec = (DataSpec)specTable.get("AUTO_ENUM_LIST");

    // ench is read before the branch but only used when there are no restrictions.
    String[] ench = dataInterface2.getDataType(tempSpec.label).getEnumerations();
    FastVector vector;

    if (!resetIndicator){
      checkBox.setState(false);
    }


    if (pOntologyRestrictions != null && pOntologyRestrictions.size() > 0)
    {

     String[] tempChoices = dataInterface2.getEnumerations(tempSpec.label,pOntologyRestrictions);
     vector = new FastVector(15,10);
     for (int i = 0; i < tempChoices.length; i++) {
        vector.addElement(tempChoices[i]);
      }
      if (!resetIndicator) updateListValues(applet2,control2,vector,multiSelect2);
      else updateListValues(applet2,control2,vector,null,multiSelect2);
    }  
    else
    {

      itemNames.removeAllElements();
      for (int i = 0; i < ench.length; i++) {
        itemNames.addElement(ench[i]);
      }


      if (!resetIndicator) updateListValues(applet2,control2,itemNames,multiSelect2);
      else updateListValues(applet2,control2,itemNames,null,multiSelect2);
  
     }
  }
        
  /**
   * Null means the element is unchecked, which callers can tell apart from an empty selection.
   */
  public ArrayList getSelectedValues() {
      if (!checkBox.getState()){
          return null;
      }
      return getSelectedValues(control2);
  }
  
  /**
   * Attribute name behind auto-enumeration, or null for fixed option lists.
   */
  public String getSpecName() {
      if (!autoEnumEnabled) return null;
      DataSpec tempSpec = (DataSpec)specTable.get("AUTO_ENUM_LIST");
      return tempSpec.label;
  }

  /**
   * Reloads items from the data interface's visibility set and always clears the checkbox. If
   * visibility is unset or every leaf is visible, the full enumeration replaces itemNames;
   * otherwise only the visible enumerations are shown, and itemNames keeps the full list that
   * restoreEnumOptions can put back.
   */
  public void updateDynamicEnumOptions() {

    if (!autoEnumEnabled) return;

    DataSpec tempSpec = (DataSpec)specTable.get("AUTO_ENUM_LIST");

    String[] ench = dataInterface2.getDataType(tempSpec.label).getEnumerations();
    FastVector vector;

    checkBox.setState(false);

    // Handle the Visibility subset

    if (dataInterface2.getVisibleLeaves() == null || (dataInterface2.getLeafArray().length == dataInterface2.getVisibleLeaves().size())) { // Visibility hasn't been initialized or isn't in use
      itemNames.removeAllElements();
      for (int i = 0; i < ench.length; i++) {
        itemNames.addElement(ench[i]);
      }
      
    updateListValues(applet2,control2,itemNames,multiSelect2);
    }
    else { // we have a subset of the Visibility
      String[] tempChoices = dataInterface2.getVisibleEnumerations(tempSpec.label);
      vector = new FastVector(15, 10);
      for (int i = 0; i < tempChoices.length; i++) {
        vector.addElement(tempChoices[i]);
      }
      updateListValues(applet2,control2,vector, multiSelect2);
    }

  }

  /**
   * True before the first enumeration load, the same test receivePOmessage uses to decide whether
   * to apply selectedDefault.
   */
  public boolean setInitial() {
    return (autoEnumEnabled && itemNames.size() == 0);
  }

  public void restoreEnumOptions() {

    if (!autoEnumEnabled) return;

    updateListValues(applet2,control2,itemNames,multiSelect2);

  }
  /**
   * On a NotifyMessage, reloads itemNames from the enumeration of the AUTO_ENUM_LIST attribute in
   * the carried data interface. The first load applies selectedDefault and posts the initial
   * filter through action, completing what the constructor deferred; later loads pass no
   * selection. Returns false in every case.
   */
  public boolean receivePOmessage(HoneycombAppletMessage message) throws Exception {
      if (message instanceof NotifyMessage) {
            HCDataInterface hcdi = ((NotifyMessage)message).hcdi;
	    DataSpec tempSpec = (DataSpec)specTable.get("AUTO_ENUM_LIST");
	  String[] ench = hcdi.getDataType(tempSpec.label).getEnumerations();
	  // A non-enumerated attribute leaves the items untouched.
	  if (ench == null) {
	    System.err.println("ERROR: "+tempSpec.label+" is not an enumeration");
	    return false;
	  }

	  // Must be computed before itemNames is cleared and refilled below.
	  boolean setInitial = autoEnumEnabled && (itemNames.size()==0);

	  itemNames.removeAllElements();
	  for (int i = 0; i < ench.length; i++) {
	    itemNames.addElement(ench[i]);
	  }

	  if (setInitial) {
	      updateListValues(applet2,control2,itemNames,selectedDefault,multiSelect2);
	      
	      action(applet2,checkBox,null);
	  } else {
	      updateListValues(applet2,control2,itemNames,null,multiSelect2);
	  }

    }
    return false;
  }


  public boolean mouseIn(int x, int y) {

    // Only a STATIC definition with two rectangles keeps hitBounds, so for every other kind this
    // returns false.
    return hitBounds == null ? false : hitBounds.inside(x,y);

  }


  public boolean usesControl(Object control) {

    return control == null ? false : (control == this.control2 || control == this.checkBox);

  }


  public FastVector getNames() {

    return itemNames;

  }


  public Component getPrimaryControl() {

    return control2;

  }


  public void keyUp(SupportApplet applet, Object control, int keyCode) {

    // Live filtering for TEXT controls: each key release that changes the trimmed text posts a new
    // filter, and emptying the text unchecks the box. A backspace while the box is unchecked does
    // nothing.
    if (control != this.control2) return;

    if (controlType2 == FILTER_TEXT && (checkBox.getState() || keyCode != KeyEvent.VK_BACK_SPACE)) {

      String text = ((TextField)control).getText().trim();
      if (!text.equals(lastKeyText)) {
        // filter stays null for empty text, so a null filter is posted.
        BasicFilter[] filter = null;
        if (text.length() > 0) {

          filter = getFilterObject();

        }
        checkBox.setState(text.length()>0);
        postMessage(filter,null);
        lastKeyText = text;
      }

    }

  }


  public void mouseUp(SupportApplet applet, int x, int y) {

    // Clicking the hit area toggles the checkbox and then posts as if the checkbox itself had been
    // clicked.
    checkBox.setState(!checkBox.getState());
    action(applet,checkBox,null);

  }


  public void action(SupportApplet applet, Object control, Object value) {

    // A multi-select list reporting applet.deselectAllText as the chosen value means clear all:
    // the box is unchecked, the list emptied and a null filter posted.
    if (control == this.control2 && ((control instanceof List)&&multiSelect2) && applet.deselectAllText.equals(value)) {

      checkBox.setState(false);
      deselectAll((List)this.control2);
      postMessage(null,null);

    }
    else if (control == this.control2) { // generate filter object
      // Any other change to the control activates the element and posts the current selection.
      checkBox.setState(true);
      BasicFilter[] filter = getFilterObject();
      postMessage(filter,(String)value);
    }
    else if (control == this.checkBox) { // generate filter object

      BasicFilter[] filter = null;
      // Toggling the checkbox posts the current selection when checked and a null filter when
      // unchecked.
      if (checkBox.getState()) {
        filter = getFilterObject();
      }
      postMessage(filter,null);
    }

  }


  /**
   * Draws the indicator image over imageBounds2: for fixed COMBO or ADVCOMBO the selected option's
   * image, otherwise the first image. Afterwards imageBounds2 takes the image's own size, so the
   * next paint clears exactly the area last drawn; AWT reports -1 for a size not yet known.
   */
  public void paint(Graphics g) {

    super.paint(g);
    if (imageBounds2 != null) {
        Image image = null;
        
      if (control2 instanceof Choice && !autoEnumEnabled) {
        image = getImage(((Choice)control2).getSelectedItem());
      }
      else if (control2 instanceof AdvChoice && !autoEnumEnabled) {
        image = getImage(((AdvChoice)control2).getSelectedItem());
      }
      else if (images2.size() > 0) {
        image = (Image)images2.elementAt(0);
      }
      if (image != null) {
        paintItemImage(g,imageBounds2,image);
        imageBounds2.width = image.getWidth(null);
        imageBounds2.height = image.getHeight(null);
      }
    }

  }


  /**
   * Indicators send a SetIndicatorMessage and repaint when they show an image; filters send a
   * FilterMessage carrying filter group, property and combine operator. The message is stamped
   * with this element's SAE id and posted to the applet's group; any other kind posts nothing.
   */
  protected void postMessage(BasicFilter[] filter, String selectedValue) {

    HoneycombAppletMessage message = null;
    if (kind == 536870912) { // indicator
      message = indicatorMessage(filter,selectedValue);
      if (imageBounds2 != null) {
        applet2.repaint();
      }
    }
    else if (kind == 268435456) { // filter
      message = new FilterMessage(filter,filterGroup2,filterProperty,combineOperator,applet2.getID(),paramName);
    }
    if (message != null) {
        message.SAEid = controlId;
      PostOffice.post(message,applet2.getGroup());
    }
  }


  /**
   * Erases the target area before drawing: the background image is redrawn at the origin but
   * clipped to bounds, so only its matching piece shows, or the area is cleared when there is no
   * background. The clip lives on a disposable copy, leaving g unclipped for the final drawImage.
   */
  protected void paintItemImage(Graphics g, Rectangle bounds, Image image) {

    Graphics gSub = g.create();
    gSub.clipRect(bounds.x,bounds.y,bounds.width,bounds.height);
    if (backgroundImage != null) {
      gSub.drawImage(backgroundImage,0,0,null);
    }
    else {
      gSub.clearRect(bounds.x,bounds.y,bounds.width,bounds.height);
    }
    gSub.dispose();
    g.drawImage(image,bounds.x,bounds.y,null);

  }


  /**
   * Finds itemName's position in itemNames and returns the image at the same position; null when
   * there are no images or no match.
   */
  protected Image getImage(String itemName) {

    if (images2.size() > 0) {
      for (int i = 0; i < itemNames.size(); i++) {
        if (((String)itemNames.elementAt(i)).equals(itemName)) {
          return (Image)images2.elementAt(i);
        }
      }
    }
    return null;

  }


  /**
   * Maps the location token case-insensitively: TL 1, TR 2, CT 3, BL 4, BR 5; anything else falls
   * back to 2, the same as TR.
   */
  protected int getIndicatorLocation(String token) {

    if (token.equalsIgnoreCase("TL")) {
      return 1;
    }
    else if (token.equalsIgnoreCase("TR")) {
      return 2;
    }
    else if (token.equalsIgnoreCase("CT")) {
      return 3;
    }
    else if (token.equalsIgnoreCase("BL")) {
      return 4;
    }
    else if (token.equalsIgnoreCase("BR")) {
      return 5;
    }
    else {
      return 2;
    }

  }


  /**
   * Builds one BasicFilter per selected option, or null for other kinds. STATIC and TEXT use the
   * first option. With Low and High selected in a multi list the result holds two filters; with
   * nothing selected the checkbox is cleared and null returned. Entries are null where getFilter
   * rejects an option.
   */
  protected BasicFilter[] getFilterObject() {

    if (kind != 268435456 &&
        kind != 536870912) return null;

    String selectedValue = null;
    String[] selectedValues = null;

    if (controlType2 == FILTER_STATIC || controlType2 == FILTER_TEXT) {
      selectedValue = (String)itemNames.elementAt(0);
    }
    else if (controlType2 == FILTER_COMBO) {
      selectedValue = ((Choice)control2).getSelectedItem();
    }
    else if (controlType2 == FILTER_ADVCOMBO) {
      selectedValue = ((AdvChoice)control2).getSelectedItem();
    }
    else if (controlType2 == FILTER_LIST) {
      selectedValue = ((List)control2).getSelectedItem();
      // List.getSelectedItem is null when several or no items are selected, so getSelectedItems
      // covers the multi case.
      if (selectedValue == null) {
        selectedValues = ((List)control2).getSelectedItems();
      }
    }

    BasicFilter[] filterObj = null;
    if (selectedValues != null && selectedValues.length > 0) {
      checkBox.enable();
      filterObj = new BasicFilter[selectedValues.length];
      for (int i = 0; i < selectedValues.length; i++) {
        filterObj[i] = getFilter(selectedValues[i]);
      }
    }
    else if (selectedValue != null) {
      checkBox.enable();
      filterObj = new BasicFilter[1];
      filterObj[0] = getFilter(selectedValue);
    }
    else {
      checkBox.setState(false);
    }

    return filterObj;

  }


  /**
   * Turns the spec for one option into a BasicFilter, or null when there is no spec, the spec came
   * from NULLFILTER, or the kind is unknown.
   */
  protected BasicFilter getFilter(String selectedValue) {

    DataSpec tempSpec = null;
    // Auto-enumerated controls share one spec, so the selected text itself becomes the EQ value.
    if (autoEnumEnabled) {
      tempSpec = (DataSpec)specTable.get("AUTO_ENUM_LIST");
    }
    else {
      tempSpec = (DataSpec)specTable.get(selectedValue);
    }

    if (tempSpec == null) return null;

    if (tempSpec.label == null) return null;  // null filter

    String[] label = new String[1];
    label[0] = tempSpec.label;
    try {
      switch (tempSpec.kind) {
        case 0: // EQ
          if (autoEnumEnabled) {
            return new BasicFilter(tempSpec.enabled,tempSpec.kind,label,selectedValue,null);
          }
          else if (tempSpec.values[0] == null) {
            return new BasicFilter(tempSpec.enabled,tempSpec.kind,label,tempSpec.options[0],null);
          }
          return new BasicFilter(tempSpec.enabled,tempSpec.kind,label,tempSpec.values[0],null);
        case 1: // LT
        case 2: // LTE
        case 6: // BITTEST
          return new BasicFilter(tempSpec.enabled,tempSpec.kind,label,tempSpec.values[0],null);
        case 4: // BOOL
          return new BasicFilter(tempSpec.enabled,tempSpec.kind,label,null,null);
        case 5: // SET
          // SET passes both arrays, numbers and texts at matching positions.
          return new BasicFilter(tempSpec.enabled,tempSpec.kind,label,tempSpec.values,tempSpec.options);
        case 7: // HASTEXT
          // HASTEXT searches the typed text for TEXT controls, else the attribute name itself; the
          // lowercased string is parsed into a SearchTree, an empty or unparsable query gives no
          // filter, and the spec's trailing option tokens are passed where other kinds pass the
          // label.
          String stringToTest = (controlType2 == FILTER_TEXT ? ((TextField)control2).getText().trim() : tempSpec.label);
          if (stringToTest.length() == 0) {
            return null;
          }
          SearchTree tempTree = null;
          try {
            tempTree = SearchTree.parse(stringToTest.toLowerCase());
          }
          catch (Exception ex) {
            return null;
          }
          return new BasicFilter(tempSpec.enabled,tempSpec.kind,tempSpec.options,tempTree,null);
        case 8: // ()
        case 9: // (]
        case 10: // [)
        case 11: // []
          // The four bracket kinds need a lower and an upper value: [] with tokens 10,20 gives
          // bounds 10.0 and 20.0, and the bracket shape only selects the kind, 8 to 11.
          if (tempSpec.values.length < 2) return null;
          return new BasicFilter(tempSpec.enabled,tempSpec.kind,label,tempSpec.values[0],tempSpec.values[1]);
        case 12: // NO_VALUE
            return new BasicFilter(tempSpec.enabled,tempSpec.kind,label,null,null);
        default:
          return null;
      }
    }
    catch (Exception ex) {
      System.err.println("ERROR: in SAE_FilterIndicatorWithID: bad filter def for: "+selectedValue);
      return null;
    }

  }


  /**
   * Picks the image: the first one for TEXT or no control, the first one when auto-enumerated,
   * otherwise the image of selectedValue, falling back to the combo's selection or the first
   * option name. An unchecked box still sends the image and location but with a null filter.
   */
  protected SetIndicatorMessage indicatorMessage(BasicFilter[] filterObj, String selectedValue) {

    if (kind != 536870912) return null;
    Image image;
    if (control2 == null || control2 instanceof TextField) {
      image = (Image)images2.elementAt(0);
    }
    else {
      if (selectedValue == null) {
        if (control2 instanceof Choice) {
          selectedValue = ((Choice)control2).getSelectedItem();
        }
        else if (control2 instanceof AdvChoice) {
          selectedValue = ((AdvChoice)control2).getSelectedItem();
        }
        else {
          selectedValue = (String)itemNames.elementAt(0);
        }
      }
      image = (autoEnumEnabled ? (Image)images2.elementAt(0) : getImage(selectedValue));
    }

    if (!checkBox.getState()) {
      filterObj = null;
    }

    return new SetIndicatorMessage(filterObj,filterGroup2,filterProperty,combineOperator,image,indicatorLocation2,applet2.getID(),paramName);

  }


  /**
   * Reads the definition in fixed order: name, control type, size, label, checked flag, colour, an
   * indicator location for indicators only, filter group, default selection, then the filter list.
   * Filters need at least 9 tokens and indicators exactly 10. Returns null on success or the first
   * error text, with fields set up to that point.
   */
  protected String parseSpec(SupportApplet applet, MediaTracker tracker, String spec) {

    if (spec == null) return "no definition";

    String[] tokens = parseTokens(spec,"|");
    if ((!isIndicator2 && tokens.length < 9) ||
        (isIndicator2 && tokens.length < 9)) {
      return "missing part of definition";
    }
    int index = 0;

    // filter name; an optional ".suffix" names a shared checkbox group
    String filterType = tokens[index++].trim();

    // Case-insensitive; LIST accepts suffixes, so LIST.MULTI allows several selections combined
    // with OR and LIST.MULTI.AND combines them with AND.
    String tempType = tokens[index++].trim().toUpperCase();
    if (tempType.equals("STATIC")) {
      controlType2 = FILTER_STATIC;
    }
    else if (tempType.equals("COMBO")) {
      controlType2 = FILTER_COMBO;
    }
    else if (tempType.equals("ADVCOMBO")) {
      controlType2 = FILTER_ADVCOMBO;
    }
    else if (tempType.equals("TEXT")) {
      controlType2 = FILTER_TEXT;
      // TEXT option specs carry no id token.
      optionIdsEnabled = false;
    }
    else if (tempType.startsWith("LIST")) {
      controlType2 = FILTER_LIST;
      if (tempType.indexOf("MULTI") != -1) {
        multiSelect2 = true;
        //set default combine method to OR, if necessary switch to AND below.
        combineOperator="OR";
        if (tempType.indexOf("AND") != -1) {
          if (Statics.INSTRUMENT) {System.out.println("parseSpec: Found list.multi.AND operator");}
          combineOperator="AND";
        }
      }
    }
    else {
      return "unknown type";
    }

    String sizeSpec = tokens[index++].trim(); // e.g., 45x70 or 45x210;45x20
    String labelSpec = tokens[index++];
    // Only T, in any case, checks the box by default.
    checkedByDefault = tokens[index++].trim().equalsIgnoreCase("T");
    color2 = parseColor(tokens[index++].trim());
    if (isIndicator2) {
      // Indicators need exactly one more token than filters, for the location.
      if (isIndicator2 && tokens.length != 10) {
        return "missing part of definition";
      }
      indicatorLocation2 = getIndicatorLocation(tokens[index++].trim());
    }
    filterGroup2 = tokens[index++].trim(); // e.g., REGGROUP, REQUIRED, VISMETHOD.ALPHA
    int dotIndex = filterGroup2.indexOf('.');
    // Rejects a leading or trailing dot: REGGROUP stays whole, VISMETHOD.ALPHA splits into group
    // VISMETHOD and property ALPHA, while .ALPHA and VISMETHOD. are errors.
    if (dotIndex == 0 || dotIndex + 1 >= filterGroup2.length()) {
      return "bad filtergroup: "+filterGroup2;
    }
    if (dotIndex > 0) {
        filterProperty = filterGroup2.substring(dotIndex + 1);
        filterGroup2 = filterGroup2.substring(0, dotIndex);
    }
    selectedDefault = tokens[index++].trim(); // might be NODATA or 0 or 1 or 2 or, real value ;
    
    String errString = null;
    if (isIndicator2) {
      // An AUTO_ENUM_LIST entry short-circuits the && so parseFilterList never runs; filters pass
      // a null applet, so no images load for them.
      if ((autoEnumEnabled = setupAutoEnums(tokens[index],applet,tracker)) == false
          && (errString = parseFilterList(tokens[index++],applet,tracker)) != null) {
        return "error in filter list: "+errString;
      }
    }
    else {
      if ((autoEnumEnabled = setupAutoEnums(tokens[index],null,null)) == false
          && (errString = parseFilterList(tokens[index++],applet,null)) != null) {
        return "error in filter list: "+errString;
      }
    }
    
    dotIndex = filterType.indexOf('.');
    groupName2 = (dotIndex < 1 || dotIndex + 1 >= filterType.length() ?
                       null : filterType.substring(dotIndex+1));

    // A single rectangle is the control's area. A second one becomes the hit area for STATIC; for
    // TEXT, COMBO and ADVCOMBO the first goes to the checkbox and the second to the control; for
    // LIST the checkbox keeps the first position at zero size while the list moves to the second
    // position, keeping the first size.
    Rectangle[] bounds = parseRectangles(sizeSpec);

    if (bounds.length == 0 || bounds[0] == null) {
      return "bad size definition: "+sizeSpec;
    }
    mainBounds = bounds[0];
    if (bounds.length == 2) {
      hitBounds = bounds[1];
      if (hitBounds == null) {
        return "bad size definition: "+sizeSpec;
      }
      // if COMBO or TEXT, switch position of main and hit rectangles so that the
      // option/text item is placed relative to the smaller checkbox.
      if (controlType2 == FILTER_TEXT || controlType2 == FILTER_COMBO || controlType2 == FILTER_ADVCOMBO) {
        checkBounds = mainBounds;
        mainBounds = hitBounds;
        hitBounds = null;
      }
      else if (controlType2 == FILTER_LIST) {
        checkBounds = new Rectangle(mainBounds.x,mainBounds.y,0,0);
        mainBounds.x = hitBounds.x;
        mainBounds.y = hitBounds.y;
        hitBounds = null;
      }
    }

    // An ADVCOMBO given no height gets 100.
    if (controlType2 == FILTER_ADVCOMBO && mainBounds.height == 0) {
      mainBounds.height = 100;
    }
    // A label spec that parseLabel turns into a rectangle becomes the area where paint draws the
    // indicator image.
    if (labelSpec.length() > 0) {
      Rectangle labelRect = parseLabel(labelSpec);
      if (labelRect != null) {
        imageBounds2 = labelRect;
      }
    }

    if (isIndicator2) {
      kind = 536870912;
    }
    else {
      kind = 268435456;
    }

    return null;

  }


  /**
   * Recognises a list beginning AUTO_ENUM_LIST: the second comma token names the attribute whose
   * enumeration fills the control, and for indicators given an applet the third names the single
   * image. Registers one EQ DataSpec under AUTO_ENUM_LIST and returns true; returns false for any
   * other list or too few tokens. Option ids are turned off as soon as the prefix matches, also
   * before those false returns.
   */
  protected boolean setupAutoEnums(String list, Applet applet, MediaTracker tracker) {

    if (list == null) return false;

    if (list.trim().startsWith("AUTO_ENUM_LIST")) {
      optionIdsEnabled = false;

      String[] tokens = parseTokens(list,",",true); // honor commas inside ()'s
      if (tokens.length < 2) {
        return false;
      }
      DataSpec tempSpec = new DataSpec();
      tempSpec.kind = 0;
      tempSpec.label = tokens[1];
      tempSpec.values = null;
      tempSpec.options = null;
      try {
        if (applet != null && isIndicator2) {
          if (tokens.length < 3) {
            return false;
          }
            loadImage(applet,tracker,tokens[2],2,images2);
        }
      }
      catch (Exception ex) {
        // image won't load -- substitute label
        images2.addElement(null);
      }
      if (specTable == null) {
        specTable = new FastHashtable(1);
      }
      specTable.put("AUTO_ENUM_LIST",tempSpec);
      return true;
    }

    return false;

  }


  /**
   * Splits the list on semicolons and parses each spec in order; the first failing spec aborts
   * with its text in the message, and earlier specs stay registered. For TEXT the first spec must
   * be HASTEXT, since getFilterObject filters TEXT controls through the first option.
   */
  protected String parseFilterList(String list, Applet applet, MediaTracker tracker) {

    if (list == null) return "no filters";
    boolean success = false;
    FastStringTokenizer tokens = new FastStringTokenizer(list,";");
    String filter;
    boolean first = true;
    while (tokens.hasMoreTokens()) {
      filter = tokens.nextToken();

      try {
        if (!parseFilterSpec(filter,applet,tracker)) {
          return "can't parse: "+filter;
        }
      }
      catch (Exception ex) {
          ex.printStackTrace();
        return "Can't parse filter spec: " + filter;
      }
      
      if (first && controlType2 == FILTER_TEXT) {
        // itemNames[0] is the option just added by this first spec.
        DataSpec spec = (DataSpec)specTable.get((String)itemNames.elementAt(0));
        if (spec.kind != 7) {
          return "bad definition for TEXT filter";
        }
      }
      
      success = true;
      first = false;
    }
    
    if (!success) {
      return "no filters parsable in: "+list;
    }
    
    return null;
    
  }


  /**
   * Parses one comma-separated option: display text, option id when ids are on, operator, enabled
   * flag, attribute, an image for indicators, then value tokens. Returns false for too few tokens
   * or an unknown operator and throws for date problems; on success it appends the text to
   * itemNames and its DataSpec to specTable.
   */
  protected boolean parseFilterSpec(String spec, Applet applet, MediaTracker tracker) throws Exception{

    String[] tokens = parseTokens(spec,",");

    if (tokens.length < 4) return false;

    int index = 0;
    String op = null;
    DataSpec tempSpec = new DataSpec();

    String optionValue = tokens[index++].trim();
    String optionId;
      if (optionIdsEnabled) {
          optionId = tokens[index++].trim();
          // defaultValue holds the option id that getState and setState exchange.
          tempSpec.defaultValue = optionId; 
      }
      else {
          tempSpec.defaultValue = "";
      }

    op = tokens[index++].trim(); // conditional expression
    // Operators below may invert this flag.
    tempSpec.enabled = tokens[index++].trim().equalsIgnoreCase("T");

    //Get the data type for this filter/indicator; a date attribute
    //needs a format parameter, otherwise an error is thrown.

    String attributeName = tokens[index++].trim();

    // Becomes the number of trailing value tokens once the fixed fields are subtracted below.
    int filterLength = tokens.length;
    int type = -1;  // not a date type
    SimpleDateFormat idf = null;

    //If the attribute name is not one of the special names.
    if (dataInterface2 != null && !(attributeName.equalsIgnoreCase("NULLFILTER")) &&
        !(attributeName.equalsIgnoreCase("NOTUSED"))) {
      DataTypeInterface datatype = dataInterface2.getDataType(attributeName);
      if (datatype != null) {
        type = datatype.getType();

        // Date attributes need an applet parameter filter.dateformat.<attribute> holding a
        // SimpleDateFormat pattern, which then parses the value tokens.
        if (type == 1) { // date
          String filterFormat = applet.getParameter("filter.dateformat."+attributeName);
          if (filterFormat != null && filterFormat.trim().length() > 0) {
            try {
              idf = new SimpleDateFormat(filterFormat);
            } catch (Exception ex) {
              //Invalid Format String
              throw new Exception("Error in filter definition for "+optionValue+": Invalid date format string \""+filterFormat+"\" for attribute \""+attributeName+"\"");
            }
          } else {
            //No valid date format
            throw new Exception("Filter spec for \""+optionValue+"\": No date format provided, can't parse spec values");
          }
        }
      }
    }
      
      // Fixed fields before the values: option text, id, operator, flag and attribute make 5, plus
      // an image for indicators makes 6; without ids it is 4 or 5. Low,L1,LT,T,price,10 as a
      // filter has 6 tokens, so filterLength is 1.
      if (optionIdsEnabled)     {
        if (applet != null && isIndicator2) {
              try {
                  filterLength -= 6;
                  if (tokens.length < 6) {
                      return false;
                  }
                  // Consumes the image token so index points at the first value.
                  loadImage(applet,tracker,tokens[index++].trim(),2, images2);
              }
              catch (Exception ex) {
                  // image won't load -- substitute label
                  images2.addElement(null);
              }
          }
          else {
              filterLength -= 5;
          }
      }
      else {
          if (applet != null && isIndicator2) {
              try {
                  filterLength -= 5;
                  if (tokens.length < 5) {
                      return false;
                  }
                  // Same image step for specs without an id token.
                  loadImage(applet,tracker,tokens[index++].trim(),2, images2);
              }
              catch (Exception ex) {
                  // image won't load -- substitute label
                  images2.addElement(null);
              }
          }
          else {
              filterLength -= 4;
          }
      }

    // GT, GTE and NEQ map to LTE, LT and EQ with the enabled flag inverted.
    if (op.equalsIgnoreCase("LT")) {
      tempSpec.kind = 1;
    }
    else if (op.equalsIgnoreCase("LTE")) {
      tempSpec.kind = 2;
    }
    else if (op.equalsIgnoreCase("GT")) {
      tempSpec.kind = 2;
      tempSpec.enabled = ! tempSpec.enabled ;
    }
    else if (op.equalsIgnoreCase("GTE")) {
        tempSpec.kind = 1;
        tempSpec.enabled = ! tempSpec.enabled ;
    }
    else if (op.equalsIgnoreCase("EQ")) {
      tempSpec.kind = 0;
    }
    else if (op.equalsIgnoreCase("NEQ")) {
      tempSpec.kind = 0;
      tempSpec.enabled = !tempSpec.enabled;
    }
    else if (op.equals("()")) {
      tempSpec.kind = 8;
    }
    else if (op.equals("(]")) {
      tempSpec.kind = 9;
    }
    else if (op.equals("[)")) {
      tempSpec.kind = 10;
    }
    else if (op.equals("[]")) {
      tempSpec.kind = 11;
    }
    else if (op.equalsIgnoreCase("SET")) {
      tempSpec.kind = 5;
    }
    else if (op.equalsIgnoreCase("BOOL")) {
      tempSpec.kind = 4;
    }
    else if (op.equalsIgnoreCase("BITTEST")) {
      tempSpec.kind = 6;
    }
    else if (op.equalsIgnoreCase("HASTEXT")) {
      tempSpec.kind = 7;
    }
    else if (op.equalsIgnoreCase("NO_VALUE")) {
        tempSpec.kind = 12;
    }
    else {
      return false;
    }

    // HASTEXT, EQ or SET keep their option strings
    if (tempSpec.kind == 7 || tempSpec.kind == 0 || tempSpec.kind == 5) {

      // HASTEXT with no trailing tokens is rejected; EQ and SET may have none.
      if (filterLength <= 0 && tempSpec.kind == 7) return false; // legal if EQ or SET
      int startIndex = index;
      // Every remaining token goes into options, and index is then rewound so the numeric pass
      // below reads the same tokens.
      tempSpec.options = new String[filterLength];
      int count = 0;
      while (index < tokens.length) {
        tempSpec.options[count++] = tokens[index++].trim();
      }
      // Any default other than NODATA also seeds the TEXT control's initial text.
      if (!selectedDefault.equalsIgnoreCase("NODATA")) {
        textDefault = selectedDefault;
      }
      index = startIndex;
    }

    // all but HASTEXT and NO_VALUE keep numeric values
    if (tempSpec.kind != 7 && tempSpec.kind != 12) {
      // values stays null when there are no value tokens.
      if (filterLength <= 0) {
        tempSpec.values = null;
      }
      else {
        // Each token becomes a Double; for EQ and SET a non-numeric token leaves null in its slot,
        // while for other kinds it rejects the spec. Price tokens 10 and 20 become 10.0 and 20.0;
        // EQ with red on a numeric attribute stores null, and getFilter then uses the option text.
        tempSpec.values = new Double[filterLength];
        int count = 0;
        String tempValue = null;
        while (index < tokens.length) {
          tempValue = tokens[index++].trim();
          //A date has to be parsed to get its double value
          if (type == 1) {
            //idf should by this point exist,
            if (idf!=null) {
              try {
                Date tempDate = idf.parse(tempValue);
                // Dates are stored as the Double from Statics.toJulianDate so they share the
                // numeric values array.
                tempSpec.values[count++] = new Double(Statics.toJulianDate(tempDate));
              } catch (ParseException pe) {
                //Can't Parse this date
                throw new Exception("Filter spec for \""+optionValue+"\": Can't parse \""+tempValue+"\" as a date");
              }
            } else {
              //No date format
              throw new Exception("Filter spec for \""+optionValue+"\": No date format provided, can't parse spec values");
            }
          } //If its not a special value continue as usual
          else if (type != 3) {
            try {
              tempSpec.values[count++] = new Double(tempValue);
            }
            catch (Exception ex) {
              if (tempSpec.kind == 0 || tempSpec.kind == 5) {
                tempSpec.values[count-1] = null;
              }
              else {
                return false;
              }
            }
          }
          //Otherwise its a String type, these do not need mapped to anything but null in this case
          else {
              // Type 3 attributes keep null per token; EQ then falls back to the options array in
              // getFilter.
              tempSpec.values[count++] = null;
          }
        }
      }
    }

    // NULLFILTER stores a null label, which makes getFilter return no filter for this option.
    tempSpec.label = (attributeName.equalsIgnoreCase("NULLFILTER") ? null : attributeName);

    if (specTable == null) {
      specTable = new FastHashtable(11);
    }
    // itemNames keeps definition order, which getImage pairs with images2 by position.
    itemNames.addElement(optionValue);
    specTable.put(optionValue,tempSpec);

    return true;

  }

}
