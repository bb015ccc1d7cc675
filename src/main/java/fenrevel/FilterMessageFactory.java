package fenrevel;

import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Vector;

import app.spec.FilterDef;
import app.spec.FilterGroup;
import app.spec.LabeledFilterDef;
import app.spec.PositionedFilterDef;
import postoffice.CategoryFilterMessage;
import postoffice.FilterMessage;
import postoffice.PopupNoteMessage;
import postoffice.SetIndicatorMessage;

/**
 * This class centralizes the creation of the different FilterMessage objects.
 */
public class FilterMessageFactory {
	private static String appletId = "FM-APPLET-ID";
	private static String saeName = "FM-SAE-NAME";
	public static String defaultGroup = "DEFAULT_FILTER_GROUP";

	/**
	 * Creates a FilterMessage from a FilterDef. Depending of the value of type,
	 * a differently configured FilterMessage object is returned. If type is not
	 * filter, indicator, transparency, or popupnotes then null is returned
	 * 
	 * @param type
	 *            - type of FilterMessage to be created
	 * @param filterDef
	 *            - FilterDef to use to create the FilterMessage
	 * @param dataInterface
	 *            - current HCDataInterface object, used to create filters
	 * 
	 * @return a FilterMessage, or null if type is not filter, indicator,
	 *         transparency, or popupnotes
	 */
	public static FilterMessage createMessage(String type, FilterDef filterDef,
			HCDataInterface dataInterface) {
		if ("filter".equals(type))
			return (createSimpleFilterMessage(filterDef, dataInterface));
		else if ("indicator".equals(type))
			return (createIndicatorMessage(filterDef, dataInterface));
		else if ("transparency".equals(type))
			return (createTransparencyMessage(filterDef, dataInterface));
		else if ("popupnotes".equals(type))
			return (createPopupNoteMessage(filterDef, dataInterface));
			else
			return (null);
	}

	
	/**
	 * Creates a FilterMessage from a FilterGroup. Depending of the value of type,
	 * a differently configured FilterMessage object is returned. If type is not
	 * filter, indicator, or transparency then null is returned
	 * 
	 * @param type
	 *            - type of FilterMessage to be created
	 * @param group
	 *            - FilterGroup to use to create the FilterMessage
	 * @param dataInterface
	 *            - current HCDataInterface object, used to create filters
	 * 
	 * @return a FilterMessage, or null if type is not filter, indicator, or
	 *         transparency
	 */
	public static FilterMessage createMessage(String type, FilterGroup group,
			HCDataInterface dataInterface) {
		if ("filter".equals(type))
			return (createGroupFilterMessage(group, dataInterface));
		else if ("indicator".equals(type))
			return (createGroupIndicatorMessage(group, dataInterface));
		else if ("transparency".equals(type))
			return (createGroupTransparencyMessage(group, dataInterface));
			else
			return (null);
	}

		
	/**
	 * Creates a FilterMessage for a simple filter
	 * 
	 * @param filterDef
	 *            - FilterDef to use to create the FilterMessage
	 * @param dataInterface
	 *            - current HCDataInterface object, used to create filters
	 */
	public static FilterMessage createSimpleFilterMessage(FilterDef filterDef,
			HCDataInterface dataInterface) {
		FilterMessage message = null;
		BasicFilter filter = null;
		
		// create the filter
		filter = createFilter(filterDef, dataInterface);

		// if we were able to create a filter
		if (filter != null) {

			// create a array
			BasicFilter[] a = new BasicFilter[1];
			a[0] = filter;

			// make sure the filter has a GROUP before creating the message
			if (filterDef.getFilterGroup() == null)
				filterDef.setFilterGroup(defaultGroup);

			// create the message
			message = new FilterMessage(a, filterDef.getFilterGroup(), 
					filterDef.getId(), appletId, saeName);
				}

		// the filter was not created
		else
			message = new FilterMessage(null, filterDef.getFilterGroup(),
					filterDef.getId(), appletId, saeName);

		// return the message
		return (message);
	}

	
	/**
	 * Creates a FilterMessage for a filter group
	 * 
	 * @param group
	 *            - FilterDef group to use to create the FilterMessage
	 * @param dataInterface
	 *            - current HCDataInterface object, used to create filters
	 */
	public static FilterMessage createGroupFilterMessage(FilterGroup group,
			HCDataInterface dataInterface) {
		FilterMessage message = null;
		BasicFilter[] filters = null;
		Vector groupFilters = group.getFilterDefs();
		if (groupFilters == null) {
			return (null);
		}
		// create the filters
		filters = createFilters(groupFilters, dataInterface);
		
		// make sure the filter has a name before creating the message
		if (group.getName() == null)
			group.setName(defaultGroup);

		// set the select operation type
		String multiSelectOp = "OR";
		if ("AND".equals(group.getMultiSelectOp()))
			multiSelectOp = "AND";
		
		// create the new message
		message = new FilterMessage(filters, group.getName(), null, multiSelectOp, 
				appletId, saeName);

		// return the message
		return (message);
	}

	/**
	 * Creates a SetIndicatorMessage 
	 * 
	 * @param filterDef
	 *            - FilterDef to use to create the SetIndicatorMessage
	 * @param dataInterface
	 *            - current HCDataInterface object, used to create filters
	 */
	public static SetIndicatorMessage createIndicatorMessage(FilterDef filterDef,
			HCDataInterface dataInterface) {
		SetIndicatorMessage message = null;
		PositionedFilterDef positionedFilterDef = (PositionedFilterDef) filterDef;
		BasicFilter filter = null;
		
		// create the filter
		filter = createFilter(positionedFilterDef, dataInterface);

		if (filter != null) {

			// create array
			BasicFilter[] filters = new BasicFilter[1];
			filters[0] = filter;

			// make sure the filter has a GROUP before creating the message
			if (positionedFilterDef.getFilterGroup() == null)
				positionedFilterDef.setFilterGroup(defaultGroup);

			// load the image
			Image image = loadImage((FieldApplet) dataInterface,
					positionedFilterDef.getLabel());

			// create the message
			message = new SetIndicatorMessage(filters, positionedFilterDef
					.getFilterGroup(), positionedFilterDef.getId(), image,
					positionedFilterDef.getPosition(), appletId, saeName);
		} else
			// the filter was not created, so the message carries no filters
			message = new SetIndicatorMessage(null, positionedFilterDef
					.getFilterGroup(), positionedFilterDef.getId(), null,
					positionedFilterDef.getPosition(), appletId, saeName);

		// return the message
		return (message);
	}
	

	public static SetIndicatorMessage createGroupIndicatorMessage(FilterGroup group,
			HCDataInterface dataInterface) {
		SetIndicatorMessage message = null;

		Vector groupFilters = group.getFilterDefs();
		if (groupFilters == null) {
			return (null);
		}
		
		// create the filters
		BasicFilter[] filters = createFilters(groupFilters, dataInterface);
		
		// the first definition supplies the image and the position
		PositionedFilterDef positionedFilterDef = (PositionedFilterDef) groupFilters.get(0); 
		
		// make sure the filter has a name before creating the message
		if (group.getName() == null)
			group.setName(defaultGroup);

		// load the image
		Image image = loadImage((FieldApplet) dataInterface,
				positionedFilterDef.getLabel());

		// set the select operation type
		String multiSelectOp = "OR";
		if ("AND".equals(group.getMultiSelectOp()))
			multiSelectOp = "AND";
		
		// create the message
		message = new SetIndicatorMessage(filters, 
				group.getName(), 
				null, 
				multiSelectOp,
				image,
				positionedFilterDef.getPosition(), 
				appletId, 
				saeName);

		// return the message
		return (message);
	}

	
	/**
	 * Creates a CategoryFilterMessage from the given definition.
	 * 
	 * @param filterDef
	 *            - FilterDef to use to create the message
	 * @param dataInterface
	 *            - current HCDataInterface object, used to create filters
	 */
	public static CategoryFilterMessage createTransparencyMessage(
			FilterDef filterDef, HCDataInterface dataInterface) {
		CategoryFilterMessage cfm = null;
		BasicFilter filter = null;
		
		// create the filter
		filter = createFilter(filterDef, dataInterface);

		// if we were able to create a filter
		if (filter != null) {

			// create a array
			BasicFilter[] a = new BasicFilter[1];
			a[0] = filter;

			// make sure the filter has a GROUP before creating the message
			if (filterDef.getFilterGroup() == null)
				filterDef.setFilterGroup(defaultGroup);

			// create the message
			// *** HARDCODE STRENGTH OF FILTER TO 50
			cfm = new CategoryFilterMessage(a, filterDef.getFilterGroup(),
					filterDef.getId(), 50, appletId, saeName);
		} else
			// the filter was not created, so the message removes the item
			cfm = new CategoryFilterMessage(null, filterDef.getFilterGroup(),
					filterDef.getId(), 50, appletId, saeName);
		return (cfm);

	}

	/**
	 * Creates a transparency Filter Msg from an entire filter group
	 * 
	 * @param group
	 *            - filter group to use
	 * @param dataInterface
	 *            - the data interface used to create the filter objects
	 */
	public static CategoryFilterMessage createGroupTransparencyMessage(
			FilterGroup group, HCDataInterface dataInterface) {
		CategoryFilterMessage cfm = null;
		BasicFilter[] filters = null;
		Vector groupFilters = group.getFilterDefs();
		if (groupFilters == null) {
			return (null);
		}
		// create the filters
		filters = createFilters(groupFilters, dataInterface);

		// make sure the filter has a name
		if (group.getName() == null)
			group.setName(defaultGroup);

		// create the filter
		// *** HARDCODE STRENGTH OF FILTER TO 50
		cfm = new CategoryFilterMessage(filters, group.getName(), null, 50,
				appletId, saeName);
		return (cfm);

	}

	public static PopupNoteMessage createPopupNoteMessage(
			FilterDef filterDef, HCDataInterface dataInterface) {
		LabeledFilterDef labeledFilterDef = (LabeledFilterDef) filterDef;
		BasicFilter filter = null;
		// createfilter
		filter = createFilter(labeledFilterDef, dataInterface);
		// create the message
		return (new PopupNoteMessage(0, filter, labeledFilterDef.getLabel(),
				appletId, saeName));
	}

	
	// /////////////////////////////////////////////////////////////
	// PRIVATE
	// /////////////////////////////////////////////////////////////

	/**
	 * Creates a filter from the given filter definition.
	 * 
	 * @param filterDef
	 *            - the definition to create filter from.
	 * @param dataInterface
	 *            - the data interface "owning" the filter.
	 */
	private static BasicFilter createFilter(FilterDef filterDef,
			HCDataInterface dataInterface) {
		if (filterDef.getAttribute() == null
				|| filterDef.getOperation() == null) {
			return (null);
		}

		return (FilterBuilder.createFilter(filterDef.getAttribute(), filterDef
				.getOperation(), filterDef.getParams(), filterDef.isInvert(),
				dataInterface));
	}

	/**
	 * Converts a Vector of FilterDefs into an array of BasicFilters
	 * 
	 * @param filterDefs
	 *            - a vector of FilterDef objects
	 * @param dataInterface
	 *            - current HCDataInterface object, used to create filters
	 */
	private static BasicFilter[] createFilters(
			Vector<FilterDef> filterDefs, HCDataInterface dataInterface) {

		Vector v = new Vector();

		for (int i = 0; i < filterDefs.size(); ++i) {

			FilterDef filterDef = (FilterDef) filterDefs.get(i);

			// if attr was set (to a non "null") then include the filter
			if (filterDef.getAttribute() != null
					&& filterDef.getOperation() != null
					&& filterDef.getParams() != null) {

				// create the filter object
				BasicFilter nextFilter = FilterBuilder.createFilter(filterDef
						.getAttribute(), filterDef.getOperation(), filterDef
						.getParams(), filterDef.isInvert(), dataInterface);

				// add to the filter
				v.add(nextFilter);
			}
		}

		// copy vector to the array of filter
		BasicFilter[] a = new BasicFilter[v.size()];
		v.toArray(a);
		return (a);
	}

	// /////////////////////////////////////////////////////////////////
	// Private loadImage methods
	// /////////////////////////////////////////////////////////////////

	/**
	 * Loads one image and waits for it; returns null on errors.
	 */
	private static Image loadImage(FieldApplet applet, String imageName) {
		Image image = null;

		MediaTracker tracker = new MediaTracker(applet);

		try {
			image = applet.getImage(applet.getDocumentBase(), imageName);
			tracker.addImage(image, 3);

			tracker.waitForID(3);
			tracker.removeImage(image);

		} catch (Exception e) {
			System.err
					.println("ERROR: can't load image: " + imageName + " (" + e + ")");
			image = null;
		}

		return (image);
	}
	

}
