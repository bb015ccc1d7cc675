package fenrevel;

import app.spec.FilterDef;
import app.spec.FilterGroup;
import app.spec.FilterSpec;
import app.spec.HierarchySpecParser;
import app.spec.NodeColorRange;
import app.spec.PositionedFilterDef;
import app.spec.SizeSpec;
import app.spec.SizeSpecParser;
import app.spec.SpecCollector;
import app.spec.TextValue;
import app.spec.SpecParser;
import java.util.Vector;

/**
 * Applies Treemap control specs (hierarchy, size, color, cell text and
 * filters) to an applet.
 *
 */
public class ControlSpecHandler {

	/**
	 * The applet for which this handler should control.
	 *
	 */
	private FieldApplet applet;

	/**
	 * Indicating that the filter table should be accessed.
	 *
	 */
	private final String filterKey = "filter";

	/**
	 * Indicating that the indicator table should be accessed.
	 *
	 */
	private final String indicatorKey = "indicator";

	/**
	 * Indicating that the transparency table should be accessed.
	 *
	 */
	private final String transparencyKey = "transparency";

	/**
	 * Creates a new handler for the given applet.
	 *
	 */
	public ControlSpecHandler(FieldApplet applet) {
		this.applet = applet;
	}

	/**
	 * Parses the given Treemap spec and applies it.
	 *
	 */
	public void applyControlSpec(String controlSpec) {
		try {
			SpecParser xmlParser = new SpecParser();
			SpecCollector specsFromControl = xmlParser.parse(controlSpec);
			applyControlSpec(specsFromControl);
		} catch (Exception ex) {
			System.err.println("ERROR in parseXML in " + this + ": " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the control spec contained in the given spec collector to the
	 * connected applet.
	 *
	 */
	public void applyControlSpec(SpecCollector specsCollector) {
		try {
			boolean changedFITree = false;
			boolean needToUpdate = false;
			String newGroupSpec = specsCollector.formatGroupSpecs();
			if (newGroupSpec != null) {
				if (applet.changeGroup(newGroupSpec)) {
					needToUpdate = changedFITree = true;
				}
			}
			SizeSpec size = specsCollector.getSizeSpec();
			String newSizeSpec = (size == null) ? null : size.toString();
			if (newSizeSpec != null) {
				if (applet.changeSize(newSizeSpec)) {
					needToUpdate = changedFITree = true;
				}
			}
			NodeColorRange color = specsCollector.getNodeColorRange();
			String newNodeColorSpec = (color == null) ? null : color.toString();
			if (newNodeColorSpec != null) {
				if (applet.changeColorRange(color)) {
					needToUpdate = true;
				}
			}
			TextValue textValue = specsCollector.getTextValue();
			String newTextValueSpec = (textValue == null) ? null : textValue
					.toString();
			if (newTextValueSpec != null) {
				if (applet.changeCellText(newTextValueSpec)) {
					needToUpdate = true;
				}
			}
			Vector filterSpecs = specsCollector.getFilterSpecs();
			for (int i = 0; i < filterSpecs.size(); i++) {
				FilterSpec fs = (FilterSpec) filterSpecs.get(i);
				if (applet.applyFilter(fs.getType(), fs.getFilterDef())) {
					changedFITree = true;
					needToUpdate = true;
				}
			}
			Vector filterGroups = specsCollector.getFilterGroups();
			for (int i = 0; i < filterGroups.size(); i++) {
				FilterGroup fs = (FilterGroup) filterGroups.get(i);
				if (applet.applyFilterGroup(fs.getType(), fs)) {
					changedFITree = true;
					needToUpdate = true;
				}
			}
			if (needToUpdate) {
				applet.updateTreemap(changedFITree);
			}
		} catch (Exception ex) {
			System.err.println("ERROR in applyControlSpec in " + this + ": "
					+ ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the given hierarchy spec.
	 *
	 */
	public void applyGroup(String hierarchySpec) {
		try {
			HierarchySpecParser hp = new HierarchySpecParser();
			String newGroupSpec = hp.parse(hierarchySpec);
			if (applet.changeGroup(newGroupSpec)) {
				applet.updateTreemap(true);
			}
		} catch (Exception ex) {
			System.err.println("ERROR in applyGroup in " + this + ": " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the given size spec.
	 *
	 */
	public void applySize(String sizeSpec) {
		try {
			SizeSpecParser sp = new SizeSpecParser();
			String newSizeSpec = sp.parse(sizeSpec);
			if (applet.changeSize(newSizeSpec)) {
				applet.updateTreemap(true);
			}
		} catch (Exception ex) {
			System.err.println("ERROR in applySize in " + this + ": " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the given hierarchy spec.
	 *
	 */
	public void setGroup(String hierarchySpec) {
		try {
			if (applet.changeGroup(hierarchySpec)) {
				applet.updateTreemap(true);
			}
		} catch (Exception ex) {
			System.err.println("ERROR in setGroup in " + this + ": " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the given size spec.
	 *
	 */
	public void setSize(String sizeSpec) {
		try {
			if (applet.changeSize(sizeSpec)) {
				applet.updateTreemap(true);
			}
		} catch (Exception ex) {
			System.err.println("ERROR in setSize in " + this + ": " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the given coloring.
	 *
	 */
	public void setColor(String nodeColorSpec) {
		try {
			if (applet.changeColor(nodeColorSpec)) {
				applet.updateTreemap(false);
			}
		} catch (Exception ex) {
			System.err.println("ERROR in setColor in " + this + ": " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the given cell text spec.
	 *
	 */
	public void setCelltext(String cellTextSpec) {
		try {
			if (applet.changeCellText(cellTextSpec)) {
				applet.updateTreemap(false);
			}
		} catch (Exception ex) {
			System.err.println("ERROR in setCelltext in " + this + ": " + ex);
			ex.printStackTrace();
		}
	}

	public void clearAll() {
		setCelltext(null);
	}

	/**
	 * Applies the given filter definition.
	 *
	 */
	public void addNode(String type, String id, String attributePath,
			String condition, String[] values, boolean fireFilter) {
		FilterDef fd = new FilterDef(type, id, attributePath, condition,
				values, fireFilter);
		addEntry(filterKey, fd);
	}

	/**
	 * Applies the given filter definition.
	 *
	 */
	public void removeEntry(String type, String id) {
		FilterDef fd = new FilterDef(type, id, null, null, null, false);
		addEntry(filterKey, fd);
	}

	/**
	 * Removes the filter for the given type.
	 *
	 */
	public void clearEntries(String type) {
		removeTableEntry(filterKey, type);
	}

	/**
	 * Removes all filters.
	 *
	 */
	public void reset() {
		clearTable(filterKey);
	}

	/**
	 * Applies the given indicator definition.
	 *
	 */
	public void addNodeAtIndex(String type, String id, String attributePath,
			String condition, String[] values, boolean fireFilter,
			String indicatorLabel, int indicatorPos) {
		FilterDef fd = new PositionedFilterDef(type, id, attributePath,
				condition, values, fireFilter, indicatorLabel, indicatorPos);
		addEntry(indicatorKey, fd);
	}

	/**
	 * Applies the given indicator definition.
	 *
	 */
	public void addNodeWithLabel(String type, String id, String attributePath,
			String condition, String[] values, boolean fireFilter,
			String indicatorLabel, String indicatorPos) {
		FilterDef fd = new PositionedFilterDef(type, id, attributePath,
				condition, values, fireFilter, indicatorLabel, indicatorPos);
		addEntry(indicatorKey, fd);
	}

	/**
	 * Applies the given indicator definition.
	 *
	 */
	public void removeIndicatorEntry(String type, String id) {
		FilterDef fd = new PositionedFilterDef(type, id, null, null, null,
				false, null, 1);
		addEntry(indicatorKey, fd);
	}

	/**
	 * Removes the indicator for the given type.
	 *
	 */
	public void clearIndicatorGroup(String type) {
		removeTableEntry(indicatorKey, type);
	}

	/**
	 * Removes all indicators.
	 *
	 */
	public void clearIndicators() {
		clearTable(indicatorKey);
	}

	/**
	 * Applies the given transparency definition.
	 *
	 */
	public void updateNode(String type, String id, String attributePath,
			String condition, String[] values, boolean fireFilter) {
		FilterDef fd = new FilterDef(type, id, attributePath, condition,
				values, fireFilter);
		addEntry(transparencyKey, fd);
	}

	/**
	 * Applies the given transparency definition.
	 *
	 */
	public void removeTransparencyEntry(String type, String id) {
		FilterDef fd = new FilterDef(type, id, null, null, null, false);
		addEntry(transparencyKey, fd);
	}

	/**
	 * Removes the transparency for the given type.
	 *
	 */
	public void clearTransparencyGroup(String type) {
		removeTableEntry(transparencyKey, type);
	}

	/**
	 * Removes all transparency.
	 *
	 */
	public void clearTransparencyFilters() {
		clearTable(transparencyKey);
	}

	/**
	 * Adds or updates the given entry to the table indicated by the given key.
	 *
	 */
	private void addEntry(String tableNameKey, FilterDef fd) {
		if (applet.applyFilter(tableNameKey, fd)) {
			applet.resetComputationalAttributes();
			applet.updateTreemap(true);
		}
	}

	/**
	 * Removes the given entry from the table indicated by the given key.
	 *
	 */
	private void removeTableEntry(String tableNameKey, String type) {
		boolean droppedFilter = false;
		FastHashtable table = getTable(tableNameKey);
		if (table == null) {
			return;
		}
		if (table.containsKey(type)) {
			table.remove(type);
			droppedFilter = true;
		}
		if (droppedFilter) {
			applet.resetComputationalAttributes();
			applet.updateTreemap(true);
		}
	}

	/**
	 * Removes all entries from the table indicated by the given key.
	 *
	 */
	private void clearTable(String tableNameKey) {
		boolean droppedAll = false;
		FastHashtable table = getTable(tableNameKey);
		if (table == null) {
			return;
		}
		if (!table.isEmpty()) {
			table.clear();
			droppedAll = true;
		}
		if (droppedAll) {
			applet.resetComputationalAttributes();
			applet.updateTreemap(true);
		}
	}

	private FastHashtable getTable(String tableNameKey) {
		return applet.getFilterTable(tableNameKey);
	}

}
