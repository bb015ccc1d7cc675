package fenrevel;

//////////////////////////////////////////////////////////////////////////////////////

/**
 * A popup note: the text template shown beside the cells that pass the filter.
 */
public class LabelRule {

	int id;
	String key;
	FilterInterface filter;
	String template;
	int indices[];

	public LabelRule(int id, String key, FilterInterface filter, String template) {
		this.id = id;
		this.key = key;
		this.filter = filter;
		this.template = template;
	}
}
