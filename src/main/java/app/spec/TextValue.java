/*
 * Holds one string; toString returns it unchanged, or null if it was never set.
 */
package app.spec;

public class TextValue {

    private String value = null;

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
