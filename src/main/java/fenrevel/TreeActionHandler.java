/*
 * Declares callbacks that receive a tree's settings piece by piece. These cover plain values such
 * as name, label, grouping, sorting and filter; attributes and aliases, with beginAttributes and
 * endAttributes; tracks, dynamic data and renamed data; weights and tags, with endWeights; and
 * finish.
 */
package fenrevel;

public interface TreeActionHandler {
  void setName(String value);

  void setLabel(String value);

  void setDescription(String value);

  void setCategory(String value);

  void setGroup(String value);

  void setSort(String value);

  void setFilter(String value);

  void beginAttributes();

  void addAttribute(String name, String data_name, String align_string, String type_string, String[] abscissa_options, boolean use_same_scale);

  void addAlias(String name, String attribute_name);

  void selectAttribute(String name);

  void endAttributes();

  void addNamedTrack(String u, String name, String align_string, String tag, String[] abscissa_options, boolean use_same_scale, String use_color, String use_resample);

  /**
   * Differs from addNamedTrack only in taking use_resample as an int.
   */
  void addIndexedTrack(String u, String name, String align_string, String tag, String[] abscissa_options, boolean use_same_scale, String use_color, int use_resample);

  void setWeight(String tag, String weight_string);

  void addTag(String tag);

  void endWeights();

  void addDynamicData(String functionClass, String sources, String tag, String align_string, String[] abscissa_options, boolean use_same_scale);

  void renameData(String newName, String oldName);

  void selectData(String name);

  void finish();
}
