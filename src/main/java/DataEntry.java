public final class DataEntry {

    public String name;
    public int id;
    public int kind;
    public String value;
    public DataEntry parent;

    public DataEntry(String name, int kind, int id, DataEntry parent,
                     String value) {
        this.name = name;
        this.id = id;
        this.kind = kind;
        this.parent = parent;
        this.value = value;
    }
}
