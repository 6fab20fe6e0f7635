package unnamed;

/** A script table seen from Java: string keys, and 1-based integer keys. */
public interface DataNode {

    Object get(String key);

    /** The value at a 1-based index. */
    Object get(int index);

    void put(String key, Object value);

    void put(int index, Object value);

    /** The table's length, as Lua's # operator gives it. */
    int size();
}
