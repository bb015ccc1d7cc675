/*
 * Holds one sub-group's label, description, operation and parameters, and renders them as a
 * ";"-prefixed segment that GroupSpec joins with "|".
 */
package app.spec;

import java.util.Vector;

public class SubGroupSpec {

    private String label = null;
    private String description = null;
    private String operation = null;
    private String params[] = null;

    public SubGroupSpec() {
    }

    public SubGroupSpec(String label, String description, String operation,
            String params[]) {
        this.label = label;
        this.description = description;
        this.operation = operation;
        this.params = params;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * An empty list leaves params unchanged. On a fresh instance they stay null, and toString then
     * writes nothing after the separator that follows the operation.
     */
    public void setParams(Vector<String> paramVector) {
        if (paramVector.size() > 0) {
            params = new String[paramVector.size()];
            paramVector.toArray(params);
        }
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();

        string.append(";");
        string.append(label);
        string.append(";");
        string.append(description);
        string.append(";");
        string.append(operation);
        // With operation "ELSE" the segment ends at the operation, e.g. ";other;rest;ELSE".
        // Otherwise params follow, e.g. ";big;large;GT;10,20". Null fields are appended as the
        // text "null".
        if (!"ELSE".equals(operation)) {
            string.append(";");
            for (int i = 0; params != null && i < params.length; i++) {
                string.append(params[i]);
                if (i < params.length - 1) {
                    string.append(",");
                }
            }
        }

        return string.toString();
    }
}
