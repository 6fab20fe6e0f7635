/*
 * Lets Java read and write a LuaJ table by string key or integer index, converting each value
 * through ScriptRunner.
 */
package unnamed;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/** A DataNode backed by a LuaJ table. */
public final class ScriptTableImpl implements DataNode {

    final LuaTable table;

    public ScriptTableImpl() {
        this(new LuaTable());
    }

    ScriptTableImpl(LuaTable table) {
        this.table = table;
    }

    public final Object get(String key) {
        return ScriptRunner.toJava(table.get(key));
    }

    public final Object get(int index) {
        return ScriptRunner.toJava(table.get(index));
    }

    public final void put(String key, Object value) {
        table.set(key, ScriptRunner.toLua(value));
    }

    public final void put(int index, Object value) {
        table.set(index, ScriptRunner.toLua(value));
    }

    public final int size() {
        // This is LuaJ's length of the table's array part, the same as # in a script.
        return table.length();
    }

    public final boolean equals(Object other) {
        // Two wrappers are equal when they wrap the very same table, which keeps equality working
        // even though toJava makes a new wrapper each time.
        return other instanceof ScriptTableImpl && ((ScriptTableImpl) other).table == table;
    }

    public final int hashCode() {
        return table.hashCode();
    }
}
