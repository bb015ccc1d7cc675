/*
 * Builds tree map records from applet parameters D1, D2 and onward, stopping at the first missing
 * one. Each parameter splits on '|' into a title, a description, a ';' value list and optional
 * name`value pairs. There is no action field, and records go to TreeMapData.insert with null
 * actions. load first registers the tm.value_names columns as NUMBER types plus TITLE and DESC.
 * Group and realtime loading only print a notice.
 */
package fenrevel;

import java.awt.Color;
import java.awt.Image;


public class HTMLDataLoaderAdv implements DataLoader
{
	public static final String NODATA = "NULL";

	public int loadGroup(FieldApplet parent, TreeMapData data,
						  boolean echo, String prefix_, String groupdef)
	{
		System.err.println("ERROR: loading group definitions from a file"
						   + " not supported by HTMLDataLoaderAdv");
		return 0;
	}

	/**
	 * Returns the number of records handled. actionNum is not used, and a valueNum above zero
	 * fixes how many values each record needs.
	 */
	public int load(FieldApplet parent, TreeMapData data, Macro macro,
					 int valueNum, int actionNum,
					 FastVector imageUrls, boolean echo)
	{

		int count = 0;

		// Image ids start at 0 for each call. imageHash maps each URL to its id, so a URL repeated
		// under any img name is added to imageUrls only once and reuses its id.
		int lastImageID = 0;
		FastHashtable imageHash = new FastHashtable(33);

		// Holds the extra names already declared as TEXT types, so each name is declared once.
		FastHashtable extraNames = new FastHashtable(23);


		// add the tm.value_names to the data types hashtable
		try
		{
			String[] valueNames =
				Statics.parseStrings(
					parent.getParameter("tm.value_names"), "|");
			for (int i = 0; i < valueNames.length; i++)
				data.newDataType(valueNames[i] + "|NUMBER");

			data.newDataType("TITLE|TEXT");
			data.newDataType("DESC|TEXT");
		}
		catch (Exception e)
		{
			System.out.println("error creating data types");
		}

		int ecpt = 0;
		String line = null;
		for (int i=1; true; i++)
		{
			try
			{

				// check if there are any more lines
				boolean found_track = false;
				line = parent.getParameter("D" + i);

				if (line == null)
				{
					// i-1 is the last index tried before the gap, whether or not that record
					// loaded.
					System.out.println("DataLoader: last data item read: D" + (i-1));
					break;
				}

				FastStringTokenizer st = new FastStringTokenizer(line, "|");

				// TOKEN 1: TITLE
				if (!st.hasMoreTokens())
				{
					System.err.println("Bad Data: All data is missing. Entry # is " + i);
					continue;
				}
				String title = st.nextToken().trim();
				// An empty or NULL field becomes null before any macro runs.
				if (title.length() == 0 || title.equals(NODATA)) title = null;
				if (macro != null) title = macro.applyTo(title);

				// TOKEN 2: DESCRIPTION
				if (! st.hasMoreTokens())
				{
					System.err.println("Bad Data: No description. Entry # is " + i);
					continue;
				}
				String desc = st.nextToken().trim();
				if (desc.length() == 0 || desc.equals(NODATA)) desc = null;
				if (macro != null) desc = macro.applyTo(desc);

				// TOKEN 3: VALUES
				if (! st.hasMoreTokens())
				{
					System.err.println("Bad Data: No values. Entry # is " + i);
					continue;
				}
				String valueStr = st.nextToken().trim();
				if (valueStr.length() == 0)
				{
					System.err.println("Bad Data: No values. Entry # is " + i);
					continue;
				}



				// Extra pairs share this table, so a pair named TITLE or DESC replaces the value
				// set here.
				FastHashtable fields = new FastHashtable(11);
				fields.put("DESC", desc);
				fields.put("TITLE", title);



				while (st.hasMoreTokens())
				{
					String nvp = st.nextToken();
					if (macro != null)
						nvp = macro.applyTo(nvp);

					// Splits at the first backtick; a missing or leading backtick rejects only
					// this pair.
					int ndx = nvp.indexOf('`');
					if (ndx == -1 || ndx == 0)
					{
						System.err.println("Bad Data: Invalid extra name value pair. Entry # is " + i);
						continue;
					}
					String name = nvp.substring(0,ndx).trim();
					String value = nvp.substring(ndx + 1);

					if (name.length() == 0)
					{
						System.err.println("Bad Data: Invalid extra name value pair. Entry # is " + i);
						continue;
					}

					value = Statics.doCharSubstitution(value);

					if (extraNames.get(name) == null)
					{
						extraNames.put(name, "a");
						data.newDataType(name + "|TEXT");
					}


					// img fields store an Integer image id instead of the text.
					if (name.startsWith("img"))
					{
							Integer ref = (Integer) imageHash.get(value);
							if (ref == null)
							{
								imageUrls.addElement(value);
								imageHash.put(value, new Integer(lastImageID));
								fields.put(name, new Integer(lastImageID));
								lastImageID++;
							}
							else {
								fields.put(name, ref);

							}
					}
					else if ("_TRACK_IMG".equalsIgnoreCase(name) && (value != null) && (value.trim().length() > 0))
					{
						// Any nonblank value stores the tracking image from the settings, not the
						// text, and marks the record as tracked.
						fields.put("_TRACK_IMG",
								   (Image) parent.settings.get(Statics.TRACK_IMAGE_SETTING));
						found_track = true;
					}
					else if ("_TRACK_COL".equalsIgnoreCase(name) && (value != null) && (value.trim().length() > 0))
					{
						// Takes the second tracking colour, or the first when the second is null.
						Color myCol = ((Color[]) parent.settings.get(Statics.TRACK_COLORS_SETTING))[1];
						if (myCol == null)
						{
							myCol = ((Color[]) parent.settings.get(Statics.TRACK_COLORS_SETTING))[0];
						}
						fields.put("_TRACK_COL", myCol);
						found_track = true;
					}

					else
					{
						fields.put(name, value);
					}



				}

				// Values are parsed after the pairs, so a rejected record has already registered
				// its types and image URLs.
				double[] values = parseValues(valueStr, valueNum);

				if (values == null)
				{
					System.err.println("Bad Data: Invalid values. Entry # is " + i);
					continue;
				}

				if (echo)
					System.out.println("DataLoader: entry #" + i + ": '" + title + "' done (" + values.length + " values)");



				Node newNode = data.insert(
                                                          fields,
						          values, null);


				if (found_track)
				parent.addTrackedCell(newNode);


				count++;
			}

			catch (Exception e)
			{

				// The first ten failures print. The eleventh moves ecpt from 10 to 11 and prints
				// the suppression notice once.
				if (ecpt++ < 10)
					System.err.println("DataLoader: error in record " + i + ": '" + line + "'" + " " + e);
				else if (ecpt == 11)
					System.err.println("DataLoader: There are more than 10 lines with errors; suppressing further error messages");
				// Records that threw are counted; records skipped by the Bad Data checks are not.
				count++;
				continue;
			}



		} // for


		if (count == 0)
			System.out.println("There is no Honeycomb data to load.");

		return count;
	}



	protected void printValues(double[] values)
	{
		int len = values.length;
		for (int i = 0; i < len; i++)
			System.out.print(values[i] + ", ");
		System.out.println("");
	}

	protected void printStrings(String[] actionList)
	{
		int len = actionList.length;
		for (int i = 0; i < len; i++)
			System.out.println(actionList[i] + ", ");
	}


	protected double[] parseValues(String str, int valueNum)
	{
		// Splits with Statics.parseStrings. A zero token count returns null, and so does a wrong
		// count when valueNum is above zero.
		String[] tokens = Statics.parseStrings(str, ";");
		if (tokens.length == 0 || valueNum > 0 && tokens.length != valueNum)
			return null;
		double[] values = new double[tokens.length];
		for (int i = 0; i < values.length; i++)
		{
			// A token starting with h is read as hex, so h1F gives 31.0; other tokens go through
			// Statics.stripNonNumeric before being parsed as a double.
			String value = tokens[i];
			try
			{
				// hex value
				if (value.charAt(0) == 'h')
					values[i] = Integer.parseInt(value.substring(1), 16);
				else
					values[i] = Double.valueOf(Statics.stripNonNumeric(value)).doubleValue();
			}
			catch (Exception e)
			{
				// A token that fails to parse, such as hZZ, becomes negative infinity instead of
				// rejecting the record.
				values[i] = Double.NEGATIVE_INFINITY;
			}
		}
		return values;
	}


	/**
	 * Realtime loading is absent here; this method and the next two print a notice and return
	 * false or 0.
	 */
	public boolean getRealtimeData(FieldApplet fa, TreeMapData data, FastVector imageList, int idx,
                                       String idxColumn, double startTime, String protocol,
                                       String idxArray, boolean host_array, char separator,
				                                                 boolean calcDuration)

	{
		System.out.println("Realtime data loading is not supported using HTMLDataLoaderAdv.");
		return(false);

	}

	public boolean loadRealtimeData(FieldApplet fa, TreeMapData data)
	{
		System.out.println("Realtime data loading is not supported using HTMLDataLoaderAdv.");
		return(false);

	}

	public long getCurrentServerTime() {
		System.out.println("Realtime data loading is not supported using HTMLDataLoaderAdv.");
 		return(0);
	}



}
