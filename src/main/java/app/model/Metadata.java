/*
 * Holds three strings, each null until set; setCode stores into code and setType into type despite
 * their parameter names newKey and newValue.
 */
package app.model;

public class Metadata {
    private String name;
    private String type;
    private String code;

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setCode(String newKey) {
        code = newKey;
    }

    public void setType(String newValue) {
        type = newValue;
    }

    public void setName(String newName) {
        name = newName;
    }
}
