package app.model;

/**
 * Key and value pair of strings, both starting empty rather than null until set.
 */
public class TextPair {
    private String key = "";
    private String value = "";

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String newKey) {
        key = newKey;
    }

    public void setValue(String newValue) {
        value = newValue;
    }
}
