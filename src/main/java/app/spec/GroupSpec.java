/*
 * Holds one grouping level's settings and renders them as a single delimited string. Options
 * arrive under long key names, are shortened to codes and stored as "code=value" entries. toString
 * joins those entries and appends one of three tails, chosen in order of precedence: a
 * group-source clause, an auto-enum marker, or the serialized sub-groups. Instances are built
 * through the constructors or filled field by field through the setters while a specification is
 * parsed.
 */
package app.spec;

import java.util.HashMap;
import java.util.Iterator;

public class GroupSpec {

    private String name;
    private String[] values;
    /**
     * The hierarchy parser uses the level as its map key, so groups left at this default level
     * share one key.
     */
    private String level = "1";
    private java.util.Vector<SubGroupSpec> subGroups = new java.util.Vector<SubGroupSpec>();
    private String groupSource = null;
    private boolean autoEnum = false;

    /**
     * Leaves autoEnum false and subGroups empty, so toString falls through to the sub-group form
     * unless a setter changes that.
     */
    public GroupSpec() {
        name = null;
        values = null;
    }

    public GroupSpec(String name, boolean autoEnum) {
        this.name = name;
        this.autoEnum = autoEnum;
    }

    /**
     * The name-only form turns auto-enumeration on, unlike the default constructor.
     */
    public GroupSpec(String name) {
        this.name = name;
        this.autoEnum = true;
    }

    public GroupSpec(String name, String groupSource) {
        this.name = name;
        this.groupSource = groupSource;
    }

    public GroupSpec(String name, java.util.Vector<SubGroupSpec> subGroups) {
        this.name = name;
        this.subGroups = subGroups;
    }

    public void addSubGroup(SubGroupSpec subGroup) {
        subGroups.add(subGroup);
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAutoEnum(boolean autoEnum) {
        this.autoEnum = autoEnum;
    }

    public void setGroupSource(String groupSource) {
        this.groupSource = groupSource;
    }

    public String getLevel() {
        return level;
    }

    public void setValues(String values[]) {
        this.values = values;
    }

    /**
     * Replaces any earlier values. Entries follow the map's iteration order, which HashMap does
     * not define. For example, {background_color=red, foo=x} yields ["c=red"].
     */
    public void setOptions(HashMap<String, String> options) {
        values = new String[options.size()];
        Iterator<String> it = options.keySet().iterator();
        int count = 0;
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) options.get(key);
            StringBuilder valueStr = new StringBuilder();
            String shortName = toShortKey(key);
            // Unmapped keys come back as the asterisk marker and are skipped, so count can end
            // below the array length.
            if (!"********".equals(shortName)) {
                valueStr.append(shortName);
                valueStr.append("=");
                valueStr.append(value);
                values[count++] = valueStr.toString();
            }
        }
        // Trims the unfilled tail, sized for every key, so toString never meets null slots.
        values = java.util.Arrays.copyOf(values, count);
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        StringBuilder valuesStr = new StringBuilder();
        StringBuilder subGroupsStr = new StringBuilder();

        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                valuesStr.append(values[i]);
                if (i < values.length - 1) {
                    valuesStr.append(",");
                }
            }
        }
        // Each sub-group string already starts with ";" and is followed by "|", so one sub-group
        // gives e.g. "size;c=red|;lbl;desc;op;p1|".
        if (subGroups != null) {
            for (int i = 0; i < subGroups.size(); i++) {
                subGroupsStr.append(subGroups.get(i).toString());
                subGroupsStr.append("|");
            }
        }

        // groupSource wins over autoEnum, which wins over sub-groups. With name "size", values
        // ["c=red","g=2"] and autoEnum set, the result is "size;c=red,g=2|{AUTO_ENUM_LIST}".
        if (groupSource != null) {
            string.append(name);
            string.append(";");
            string.append(valuesStr.toString());
            string.append("|GROUP_SOURCE;NAME;OP;VALS;");
            string.append(groupSource);
            string.append(";GP_TYPE;f");
        } else if (autoEnum) {
            string.append(name);
            string.append(";");
            string.append(valuesStr.toString());
            string.append("|{AUTO_ENUM_LIST}");
        } else {
            string.append(name);
            string.append(";");
            string.append(valuesStr.toString());
            string.append("|");
            string.append(subGroupsStr.toString());
        }

        return string.toString();
    }

    /**
     * Maps known long option names to short codes. Any other name returns the asterisk marker,
     * which setOptions treats as "drop".
     */
    private String toShortKey(String longKey) {
        if ("background_color".equals(longKey)) {
            return "c";
        } else if ("gutter_size".equals(longKey)) {
            return "g";
        } else if ("draw_depth".equals(longKey)) {
            return "d";
        } else if ("label_location".equals(longKey)) {
            return "ll";
        } else if ("label_color".equals(longKey)) {
            return "lc";
        } else if ("label_font".equals(longKey)) {
            return "lf";
        } else if ("label_shadow_color".equals(longKey)) {
            return "ls";
        } else if ("label_shadow_depth".equals(longKey)) {
            return "ld";
        } else if ("label_draw_depth".equals(longKey)) {
            return "ln";
        } else if ("autogroup_name".equals(longKey)) {
            return "an";
        } else if ("autogroup_depth".equals(longKey)) {
            return "ad";
        } else {
            return "********";
        }
    }
}
