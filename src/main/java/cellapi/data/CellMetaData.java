package cellapi.data;

import org.json.JSONObject;

/**
 * What the treemap tells page script about one cell, as a JSON object.
 */
public class CellMetaData extends JSONObject {

	public CellMetaData() {
	}

	public CellMetaData(String json) {
		super(json);
	}

	public void putBoolean(String key, boolean value) {
		put(key, value);
	}

	public void putNumber(String key, double value) {
		put(key, value);
	}

	public void putObject(String key, Object value) {
		put(key, value);
	}
}
