/**
 * Holds one named entry with a kind, an order number, an optional text value and a parent link,
 * all public and mutable.
 */
public final class DataEntry {

    public String name;
    public int order;
    public int kind;
    public String value;
    public DataEntry parent;

    public DataEntry(String name, int kind, int order, DataEntry parent,
                     String value) {
        this.name = name;
        this.order = order;
        this.kind = kind;
        this.parent = parent;
        this.value = value;
    }
}
