package network;

/**
 * One HTTP header (or query parameter): a name and its value. The value may be null.
 */
public class NameValuePair {

    /**
     * Both fields are final and set once, in the constructor.
     */
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
